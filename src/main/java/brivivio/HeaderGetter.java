/*
 * Exposes a response's header lookup as a one-argument function from header name to value, the
 * shape ConfVersionListener.apply takes as headerGet.
 */
package brivivio;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.okhttp3.Response;

public final class HeaderGetter extends Lambda<String> implements Function1<String, String> {
    public final Response response;
    public HeaderGetter(Response response, com.heytap.okhttp.extension.r provider, Request request) {
        super(1);
        this.response = response;
    }

    public String invoke(String headerName) {
        Intrinsics.checkNotNullParameter(headerName, "headerName");
        // Each call reads the response directly, and nothing is cached.
        return this.response.header(headerName);
    }
}

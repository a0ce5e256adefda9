package brivivio;

import c.p.a.l;
import c.p.b.f;
import c.p.b.g;

import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.okhttp3.Response;

/**
 * Reads one header from the response by name, giving null when it is absent.
 */
public final class HeaderGetter extends g implements l<String, String> {
    public final Response response;
    public HeaderGetter(Response response, com.heytap.okhttp.extension.r provider, Request request) {
        super(1);
        this.response = response;
    }

    public String invoke(String headerName) {
        f.e(headerName, "headerName");
        return this.response.header(headerName);
    }
}

/*
 * Wraps a request handler as a one-argument function. Apart from a non-null check, it ignores its
 * argument and sends the request captured at construction through client.doRequest. It returns the
 * handler's result and lets any throwable through unchanged.
 */
package dns.serverhost;

import core.env.RequestHandler;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ServerHostRequest extends Lambda<com.heytap.nearx.a.d_2> implements Function1<com.heytap.nearx.a.c_2, com.heytap.nearx.a.d_2> {
    public final com.heytap.nearx.a.c_2 request;
    public final RequestHandler client;

    public ServerHostRequest(com.heytap.nearx.a.c_2 request, RequestHandler client) {
        super(1);
        this.request = request;
        this.client = client;
    }

    @Override
    public com.heytap.nearx.a.d_2 invoke(com.heytap.nearx.a.c_2 it) {
        try {
            // A null argument throws here, before any request is sent.
            Intrinsics.checkNotNullParameter(it, "it");
            return this.client.doRequest(this.request);
        } catch (Throwable thrown) {
            // sneakyThrow always throws. The throw written here only tells the compiler that this
            // path never returns normally.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions unchanged without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable goes up as it is; for
        // example, an IOException is not wrapped.
        throw (T) thrown;
    }

}

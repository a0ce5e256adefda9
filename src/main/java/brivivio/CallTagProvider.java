package brivivio;

import app.net.callback.RequestCall;

import c.p.b.f;

import com.heytap.nearx.okhttp3.Call;

/**
 * Exposes tags attached to the call's request as services, looked up by class.
 */
public final class CallTagProvider implements RequestCall {
    public final Call call;

    public CallTagProvider(Call call) {
        this.call = call;
    }

    @Override
    public <T> T getService(Class<? extends T> type) {
        f.e(type, "type");
        // Yields null when the request carries no tag of that type.
        return call.request().tag(type);
    }
}

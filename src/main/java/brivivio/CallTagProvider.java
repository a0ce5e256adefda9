/*
 * Adapts an okhttp3 Call to RequestCall, so getService reads the typed tag of the call's current
 * request.
 */
package brivivio;

import app.net.callback.RequestCall;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;

public final class CallTagProvider implements RequestCall {
    public final Call call;

    public CallTagProvider(Call call) {
        this.call = call;
    }

    @Override
    public <T> T getService(Class<? extends T> type) {
        Intrinsics.checkNotNullParameter(type, "type");
        // okhttp3 gives null when no tag is stored under that class.
        return call.request().tag(type);
    }
}

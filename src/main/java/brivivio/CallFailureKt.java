package brivivio;

import kotlin.jvm.internal.Intrinsics;

import com.heytap.nearx.okhttp3.Call;
import com.heytap.nearx.okhttp3.OkHttpClient;
import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.tap.bf;
import com.heytap.nearx.tap.bn;
import com.heytap.nearx.tap.cr;
import com.heytap.nearx.tap.en;
import com.heytap.nearx.taphttp.core.HeyCenter;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;
import com.heytap.nearx.taphttp.statitics.bean.CallStat;

import kotlin.jvm.JvmStatic;

public final class CallFailureKt {
    /**
     * Entry point for handling HTTP call failures.
     */
    @JvmStatic
    public static final void handleCallFailure(
            OkHttpClient client,
            Call call,
            Request request,
            cr streamAllocation,
            Exception e) {
        Intrinsics.checkNotNullParameter(client, "client");
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(streamAllocation, "streamAllocation");
        Intrinsics.checkNotNullParameter(e, "e");

        bn.a_4.h(request);

        // The exception is passed to the stream's current connection, if any, before the
        // connection is detached.
        en connection = streamAllocation.h();
        if (connection != null) {
            connection.a(e);
        }
        // Runs even when there was no connection.
        streamAllocation.a((en) null);

        // Record the failure in the call's statistics
        CallStat callStat = bf.d(call);
        if (callStat != null) {
            // Text is the class name, a colon, then the message, e.g.
            // java.net.SocketTimeoutException:timeout.
            callStat.getHttpStat().getErrorMessage()
                    .append(e.getClass().getName())
                    .append(":")
                    .append(e.getMessage());

            // Get HeyCenter and HttpStatHelper to process QUIC events
            HeyCenter heyCenter = client.heyCenter;
            // QUIC accounting is skipped without a HeyCenter or an HttpStatHelper component. The
            // error text above is still recorded.
            if (heyCenter != null) {
                HttpStatHelper httpStatHelper = heyCenter.getComponent(HttpStatHelper.class);
                if (httpStatHelper != null) {
                    httpStatHelper.handleQuicMessage(callStat, e);
                    // Marks the QUIC stat as ended without success, after the exception has been
                    // handled.
                    httpStatHelper.callQuicEnd(callStat, false);
                }
            }
        }
    }

    /**
     * Handles exceptions that may occur during the call process and logs the
     * information to the callStat of the call.
     *
     * @param client the http client
     * @param call   the call object
     * @param e      the exception that occurred during the call
     */
    @JvmStatic
    public static final void handleCallError(OkHttpClient client, Call call, Exception e) {
        Intrinsics.checkNotNullParameter(client, "client");
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(e, "e");
        // Unlike handleCallFailure, this only records the error text and leaves connections and
        // QUIC stats alone.
        CallStat callStat = bf.d(call);
        if (callStat != null) {
            callStat.getHttpStat().getErrorMessage()
                    .append(e.getClass().getName())
                    .append(":")
                    .append(e.getMessage());
        }
    }
}

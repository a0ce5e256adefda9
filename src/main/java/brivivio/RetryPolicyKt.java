/*
 * Holds two static helpers for failed calls. evictOnFailure drops a failed stream's address from
 * the client's connection pool. shouldRetry decides whether a connect-type IOException may be
 * retried by comparing the per-request count kept through bn.a_4 with a per-host limit taken from
 * HeyCenter components. When shouldRetry answers yes, it has already stored the incremented count
 * and called bn.a_4.e on the request, so each positive answer uses up one attempt.
 */
package brivivio;

import app.cache.Logger;
import app.net.callback.EventLogger;
import app.text.TextHelper;

import kotlin.jvm.internal.Intrinsics;
import c.t.k;

import com.heytap.nearx.okhttp3.Address;
import com.heytap.nearx.okhttp3.Interceptor;
import com.heytap.nearx.okhttp3.OkHttpClient;
import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.tap.ad;
import com.heytap.nearx.tap.bn;
import com.heytap.nearx.tap.cp;
import com.heytap.nearx.tap.cr;
import com.heytap.nearx.taphttp.core.HeyCenter;

import java.io.IOException;
import java.net.UnknownHostException;

import kotlin.jvm.JvmStatic;

public final class RetryPolicyKt {
    /**
     * Evicts the address of the failed stream from the client's connection pool.
     */
    @JvmStatic
    public static final void evictOnFailure(Exception exception, OkHttpClient okHttpClient, cr streamAllocation) {
        // streamAllocation is not null-checked and must be non-null whenever the exception is a cp
        // or an IOException.
        Intrinsics.checkNotNullParameter(exception, "exception");
        Intrinsics.checkNotNullParameter(okHttpClient, "okHttpClient");
        if (exception instanceof cp || exception instanceof IOException) {
            Address address = streamAllocation.a_4;
            // With no address there is nothing to evict, and the pool is left as it is.
            if (address != null) {
                okHttpClient.connectionPool().evict(address);
            }
        }
    }

    @JvmStatic
    public static final boolean shouldRetry(
            HeyCenter heyCenter,
            Interceptor.Chain chain,
            IOException exception) {

        Intrinsics.checkNotNullParameter(chain, "chain");
        Intrinsics.checkNotNullParameter(exception, "exception");

        String message = exception.getMessage();
        // Only messages that pass the k.a check against "connect", or an UnknownHostException, are
        // considered. Every other IOException returns false without touching the request's count.
        if ((message != null && k.a(message, "connect", false, 2))
                || exception instanceof UnknownHostException) {

            Logger logger = (heyCenter != null) ? heyCenter.getLogger() : null;
            Request request = chain.request();
            bn retryStub = bn.a_4;
            Intrinsics.checkNotNullExpressionValue(request, "request");
            // Holds the current count for this request, which is compared with maxAttempts below.
            int retryCount = retryStub.d(request);

            // Retry limit from the EventLogger component, null if absent.
            Integer httpCount = null;
            // Without a HeyCenter both limits stay null, maxAttempts becomes 0 and the method
            // returns false.
            if (heyCenter != null) {
                EventLogger eventLogger = heyCenter.getComponent(EventLogger.class);
                if (eventLogger != null) {
                    httpCount = eventLogger.parseCode(request.url.host());
                }
            }

            // Retry limit from the retry config component, null if absent.
            Integer socketCount = null;
            if (heyCenter != null) {
                ad httpRetryConfig =
                        heyCenter.getComponent(ad.class);
                if (httpRetryConfig != null) {
                    socketCount = httpRetryConfig.a(request.url.host());
                }
            }
            // get final attempts.
            // If both configurations exist, take the larger value to be more permissive;
            // otherwise, take the non-null one, or default to 0 if both are null.
            int maxAttempts;
            // Example: parseCode gives 2 and the retry config gives 3, so maxAttempts is 3. Counts
            // 0, 1 and 2 are retried, and at 3 the method returns false.
            if (httpCount != null && socketCount != null) {
                maxAttempts = Math.max(httpCount, socketCount);
            } else if (httpCount != null) {
                maxAttempts = httpCount;
            } else if (socketCount != null) {
                maxAttempts = socketCount;
            } else {
                maxAttempts = 0;
            }

            // compare the number and the config num.
            if (retryCount < maxAttempts) {
                // update the retry count
                int newCount = retryCount + 1;
                // The new count is stored before logging and before retryStub.e, so a later call
                // for the same request sees it.
                retryStub.d(request, newCount);

                if (logger != null) {
                    logger.log(
                            "RetryStub Custom",
                            TextHelper.newBuilderIntString(
                                            "enterRetry start ,number ",
                                            newCount,
                                            " of retry times , url is ")
                                    .append(request.url)
                                    .toString(),
                            null);
                }

                // Runs only on the retry path, after the count update.
                retryStub.e(request);

                // Indicates that it can be retried directly
                return true;
            }
        }
        // not retryable
        return false;
    }
}

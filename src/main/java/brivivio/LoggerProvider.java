/*
 * Supplies a Logger on demand from the HeyCenter that provider.a() returns when invoked.
 */
package brivivio;

import app.cache.Logger;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

import com.heytap.nearx.taphttp.core.HeyCenter;

public final class LoggerProvider extends Lambda<Logger> implements Function0<Logger>{
    public final com.heytap.okhttp.extension.r provider;

    @Override
    public Logger invoke() {
        HeyCenter center = provider.a();
        // Yields null while provider.a() has no HeyCenter, so callers must allow for a missing
        // logger.
        return center != null ? center.getLogger() : null;
    }

    public LoggerProvider(com.heytap.okhttp.extension.r provider) {
        super(0);
        this.provider = provider;
    }

}

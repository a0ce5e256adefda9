/*
 * Describes one server-host request: a path, a secure flag, header and parameter maps and a
 * cacheable flag. It also holds an action that turns a request context into a RESULT and an
 * optional predicate on that RESULT. The constructor follows the Kotlin default-argument mask
 * convention. setAction returns the builder so calls can be chained, while putParam and
 * setCondition return nothing.
 */
package dns.serverhost;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ServerHostRequestBuilder<RESULT> {
    @NotNull public final String path;

    public final boolean secure;
    @NotNull public final Map<String, String> param;
    @NotNull public final Map<String, String> header;
    public final boolean cacheable;

    @Nullable public Function1<? super ServerHostRequestContext, ? extends RESULT> action;
    @Nullable public Function1<? super RESULT, Boolean> predicate;
    public ServerHostRequestBuilder(String path, boolean secure, Map header, Map param, boolean cacheable, int mask) {
        // bits of mask select the default value of each optional argument
        if ((mask & 2) != 0) {
            secure = false;
        }

        if ((mask & 4) != 0) {
            // LinkedHashMap keeps insertion order, so iterating the maps follows the order in
            // which entries were put.
            Map defaultHeader = new LinkedHashMap();


            header = defaultHeader;
        }

        if ((mask & 8) != 0) {
            Map defaultParam = new LinkedHashMap();


            param = defaultParam;
        }

        if ((mask & 16) != 0) {
            cacheable = false;
        }

        // The null checks come after the defaults are applied, so a null header or param whose
        // mask bit is set still passes.
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(header, "header");
        Intrinsics.checkNotNullParameter(param, "param");
        this.path = path;
        this.secure = secure;
        // The maps are stored by reference. Changes the caller makes later are seen here, and
        // putParam writes into the caller's own map.
        this.header = (Map) header;
        this.param = (Map) param;
        this.cacheable = cacheable;
    }

    @NotNull
    public final ServerHostRequestBuilder<RESULT> setAction(@NotNull Function1<? super ServerHostRequestContext, ? extends RESULT> action) {
        Intrinsics.checkNotNullParameter(action, "action");
        this.action = action;
        return this;
    }

    public final void putParam(@NotNull String name, @NotNull String value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        // A name that is already present has its value replaced.
        this.param.put(name, value);
    }

    public final void setCondition(@NotNull Function1<? super RESULT, Boolean> trueWhen) {
        Intrinsics.checkNotNullParameter(trueWhen, "action");
        // Replaces any predicate set earlier.
        this.predicate = trueWhen;
    }

}

/*
 * Immutable Named whose name is set once in the constructor and returned unchanged by getName.
 */
package app.net.callback;

import org.jetbrains.annotations.NotNull;

public final class NamedValue implements Named {

    public final String name;

    public NamedValue(String name) {
        this.name = name;
    }

    @Override @NotNull
    public String getName() {
        return name;
    }
}

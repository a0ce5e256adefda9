/*
 * Takes a name and a string-to-string function to be applied under that name.
 */
package app.net.callback;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface Transformer {
    void apply(@NotNull String name, @NotNull Function1<? super String, String> transform);
}

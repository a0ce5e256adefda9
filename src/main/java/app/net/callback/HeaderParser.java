/*
 * Turns a single string into a map of string keys to string values.
 */
package app.net.callback;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface HeaderParser {
    /**
     * parse data
     */
    @NotNull
    Map<String, String> parseHeaders(@NotNull String s);
}

/*
 * Performs one request and returns its non-null response; I/O failures surface as IOException.
 */
package app.net.callback;

import com.heytap.nearx.http.Request;
import com.heytap.nearx.http.Response;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface RequestHandler {
    @NotNull
    Response doRequest(@NotNull Request request) throws IOException;
}

/*
 * Checks that CallTagProvider, built from an OkHttp call, returns the call request's tag stored
 * under the class it is asked for, and null when the request has no tag of that class.
 */
package brivivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;

public class CallTagProviderTest {
    @Test
    public void givesTheRequestTagOfThatTypeOrNull() {
        Request request = new Request.Builder().url("http://localhost/").tag(String.class, "tagged").build();
        CallTagProvider provider = new CallTagProvider(new OkHttpClient().newCall(request));
        assertEquals("tagged", provider.getService(String.class));
        assertNull(provider.getService(Integer.class));
    }
}

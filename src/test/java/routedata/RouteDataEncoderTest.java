package routedata;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteDataEncoderTest {
    @Test
    public void encodesTheFieldsJoinedBySeparatorWithoutWrapping() {
        String expected = String.join("\u0001", "1", "3.2", "product", Build.MODEL, Build.BRAND, "wifi", "install");
        String encoded = RouteDataEncoder.buildRouteData("product", "wifi", "3.2", "install");
        assertEquals(Base64.getEncoder().encodeToString(expected.getBytes(StandardCharsets.UTF_8)), encoded);
    }
}

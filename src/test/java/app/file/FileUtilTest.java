/*
 * Tests FileUtil's file and string helpers under Robolectric, which supplies android.util.Base64,
 * writing into a temporary folder that is made fresh for each test.
 */
package app.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writeEncodedBytesScramblesOnlyTheFirstHalf() throws Exception {
        byte[] data = "some saved state of the game".getBytes(StandardCharsets.UTF_8);
        File file = new File(folder.getRoot(), "state.dat");
        assertTrue(FileUtil.writeEncodedBytes(data, file));
        byte[] plain = Base64.encode(data, 0);
        byte[] written = Files.readAllBytes(file.toPath());
        // The written file must be the same length as the Base64 form of data (flag 0). Its bytes
        // from index half onward must match that form exactly, while the bytes before half must
        // differ.
        assertEquals(plain.length, written.length);
        // Integer division rounds down, so for an odd length the middle byte falls in the half
        // that must match.
        int half = plain.length / 2;
        assertArrayEquals(Arrays.copyOfRange(plain, half, plain.length), Arrays.copyOfRange(written, half, written.length));
        assertFalse(Arrays.equals(Arrays.copyOf(plain, half), Arrays.copyOf(written, half)));
        // Writing into a folder that does not exist gives false instead of an exception.
        assertFalse(FileUtil.writeEncodedBytes(data, new File(folder.getRoot(), "missing/state.dat")));
    }

    @Test
    public void readFileTextJoinsLinesAndGivesNullForAMissingFile() throws Exception {
        File file = folder.newFile("text.txt");
        Files.write(file.toPath(), "one\ntwo\n".getBytes(StandardCharsets.UTF_8));
        // Lines are joined with no separator, so "one\ntwo\n" reads as "onetwo". A missing file
        // gives null, not an empty string.
        assertEquals("onetwo", FileUtil.readFileText(file));
        assertNull(FileUtil.readFileText(new File(folder.getRoot(), "none.txt")));
    }

    @Test
    public void decodeBase64AndIsBlank() {
        assertEquals("héllo", FileUtil.decodeBase64("aMOpbGxv"));
        // Input that is not valid Base64 gives an empty string rather than an exception.
        assertEquals("", FileUtil.decodeBase64("@@not base64@@"));
        // null and whitespace-only strings count as blank. Any non-space character makes the
        // string not blank, even with spaces around it.
        assertTrue(FileUtil.isBlank(null));
        assertTrue(FileUtil.isBlank("  "));
        assertFalse(FileUtil.isBlank(" x "));
    }
}

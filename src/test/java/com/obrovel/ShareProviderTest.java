/*
 * Checks that the FileProvider at AUTHORITY serves a file from the app's files folder through a
 * content URI with the same bytes, and refuses to give a URI for a file in the cache folder.
 */
package com.obrovel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {
    static final String AUTHORITY = "com.obrovel.shareprovider";

    @Test
    public void servesFilesOfTheFilesFolderOnly() throws Exception {
        // Robolectric's application gives real folders on disk for getFilesDir and getCacheDir.
        Context context = RuntimeEnvironment.getApplication();
        byte[] bytes = "shared save".getBytes(StandardCharsets.UTF_8);
        File file = new File(context.getFilesDir(), "save.txt");
        Files.write(file.toPath(), bytes);

        // The URI uses the content scheme and the provider's authority, not the file's path.
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        assertEquals("content", uri.getScheme());
        assertEquals(AUTHORITY, uri.getAuthority());
        // Opening the URI through the content resolver goes through the provider, which must
        // return the bytes written above.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        File outside = new File(context.getCacheDir(), "other.txt");
        // A file outside the provider's configured paths gets no URI; getUriForFile throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FileProvider.getUriForFile(context, AUTHORITY, outside));
    }
}

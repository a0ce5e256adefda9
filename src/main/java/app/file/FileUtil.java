/*
 * Writes bytes to a file as Base64 text with its first half altered by an index XOR, reads a file
 * back as one string, decodes Base64 text and tests for blank strings. Each method reports failure
 * through its return value instead of throwing: false from the writer, null from the reader and an
 * empty string from the decoder. Streams are closed in finally blocks, and errors from closing are
 * ignored. The reader joins lines without separators, which drops any line breaks such as those in
 * Base64.DEFAULT output.
 */
package app.file;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtil {
    public static boolean writeEncodedBytes(byte[] data, File file) {
        FileOutputStream fileOutputStream;
        boolean written = false;
        Closeable closeable = null;
        try {
            // A missing file is created first; if its parent directory is missing, this throws and
            // the catch turns it into false.
            if (!file.exists()) {
                file.createNewFile();
            }
            // With Base64.DEFAULT the output carries line breaks; XOR below also hits
            // those newline bytes in the first half.
            byte[] encoded = Base64.encode(data, Base64.DEFAULT);
            // Integer division leaves the middle byte of an odd length unaltered; for example, 9
            // encoded bytes give 4, so only bytes 0 to 3 change, and byte 0 stays the same because
            // it is XORed with 0.
            int length = encoded.length / 2;
            // scramble the first half of the Base64 output with each byte's index
            for (int i = 0; i < length; i++) {
                // The int result is cast to byte, so indices past 255 act through their low eight
                // bits.
                encoded[i] = (byte) (encoded[i] ^ i);
            }
            // Opening without append truncates existing content, so the file holds only this
            // write.
            fileOutputStream = new FileOutputStream(file);
            closeable = fileOutputStream;
            fileOutputStream.write(encoded);
            fileOutputStream.flush();
            // Set only after both write and flush succeed.
            written = true;
        } catch (Exception e) {
            written = false;
        } finally {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
        return written;
    }

    public static String readFileText(File file) {
        String text = null;
        BufferedReader bufferedReader = null;
        try {
            StringBuilder builder = new StringBuilder();
            // InputStreamReader without a charset decodes with the platform default.
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
            }
            text = builder.toString();
        } catch (Exception e) {
            // the result stays null when reading fails
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return text;
    }

    public static String decodeBase64(String result) {
        try {
            // Invalid Base64 makes decode throw IllegalArgumentException, which leads to the
            // empty-string return; malformed UTF-8 does not throw here but becomes replacement
            // characters.
            return new String(Base64.decode(result, Base64.DEFAULT),"UTF-8");
        } catch (Exception ex) {
            ex.getMessage();
        }
        return "";
    }

    public static boolean isBlank(String str) {
        // trim strips leading and trailing characters up to U+0020, so a string of only spaces,
        // tabs or newlines counts as blank.
        return str == null || "".equals(str.trim());
    }

}

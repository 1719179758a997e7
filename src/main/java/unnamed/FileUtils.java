/*
 * Reads and writes whole files as strings in a given charset. Errors print a stack trace and
 * return false or null instead of throwing.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class FileUtils {
    public static boolean writeString(String file, String content, String charset) {
        try {
            return writeBytes(file, content.getBytes(charset));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * If readBytes fails it returns null. The String constructor then throws, and that exception
     * also ends here as null.
     */
    public static String readString(String file, String charset) {
        byte[] bytes = readBytes(file);
        String result;
        try {
            result = new String(bytes, charset);
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    private static boolean writeBytes(String file, byte[] buf) {
        // Replaces any existing file. try-with-resources closes the stream on both success and
        // failure.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buf);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static byte[] readBytes(String srcFile) {
        byte[] buf = null;
        try (FileInputStream in = new FileInputStream(srcFile)) {
            // Sizes the buffer from available() and fills it with a single read call.
            buf = new byte[in.available()];
            in.read(buf);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return buf;
    }
}

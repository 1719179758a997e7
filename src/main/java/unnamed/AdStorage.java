/*
 * Builds a fixed file path inside a folder in shared external storage, creating the folder when it
 * is missing, and writes a string to that file as UTF-8 through FileUtils.
 */
package unnamed;

import android.os.Environment;

import java.io.File;

public final class AdStorage {
    static String getStoragePath() {
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.example.sdk/";
        ensureDirectory(dir);
        return dir + "dy";
    }

    /**
     * Replaces any earlier contents of the file and returns false if the write fails.
     */
    static boolean save(String content) {
        String path = getStoragePath();
        return FileUtils.writeString(path, content, "UTF-8");
    }

    private static void ensureDirectory(String dir) {
        try {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Works out the download folder once and caches it in a static field with a trailing slash. It
 * prefers the app-specific external Downloads folder and falls back to the internal files folder.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public final class DownloadPaths {
    private static String downloadDir = "";

    public static String getDownloadDir(Context context) {
        if (TextUtils.isEmpty(downloadDir)) {
            try {
                // getExternalFilesDir can return null. Calling getAbsolutePath on null then
                // throws, which sends the code to the fallback below.
                File file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                downloadDir = file.getAbsolutePath() + "/";
            } catch (Exception e) {
                e.printStackTrace();
                downloadDir = context.getFilesDir().getAbsolutePath() + "/";
            }
        }
        Log.i("json", "download_file_path = " + downloadDir);
        // Runs on every call, even with a cached path, so a deleted folder is created again.
        ensureDirectory(downloadDir);
        return downloadDir;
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

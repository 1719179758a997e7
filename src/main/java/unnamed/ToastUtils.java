/*
 * Shows short or long toasts. Both skip null or empty text and swallow any exception from making
 * or showing the toast, such as the one thrown on a thread without a Looper.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public final class ToastUtils {
    public static void showShort(Context context, String msg) {
        try {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showLong(Context context, String msg) {
        try {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

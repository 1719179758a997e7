/*
 * Tracks one dialog in a static field. showDialogSafely first dismisses the tracked dialog, then
 * shows the new one on the Activity's UI thread and records it as the tracked one.
 * dismissDialogSafely clears the field only when it closes that same dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class DialogUtils {
    private static Dialog currentDialog;

    /**
     * 安全关闭Dialog
     *
     * @param dialog 需要关闭的Dialog
     */
    public static void dismissDialogSafely(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                // Clearing only on a match keeps the tracked dialog when some other dialog is
                // dismissed.
                if (dialog == currentDialog)
                    currentDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showDialogSafely(Context context, final Dialog dialog) {
        try {
            // 先关闭已存在的Dialog
            dismissDialogSafely(currentDialog);
            // The old dialog is already gone at this point even if the new one is rejected.
            // Rejection happens for a context that is not an Activity, a finishing Activity, a
            // null dialog, or a dialog that is already showing.
            if (context == null
                    || !(context instanceof Activity)
                    || ((Activity) context).isFinishing()
                    || dialog == null
                    || dialog.isShowing()) {
                return;
            }

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 显示Dialog并记录为当前Dialog
                    dialog.show();
                    currentDialog = dialog;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

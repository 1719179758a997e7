package unnamed;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;

public final class DeviceInfo {
    /**
     * The device ids that UrlBuilder sends and signs: the OAID that saveOaid stored and the ANDROID_ID.
     */
    public static String getDeviceIds(Context context) {
        try {
            JSONObject ids = new JSONObject();
            ids.put("oaid", PrefsUtils.get(context, "oaid", ""));
            ids.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            return ids.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}

/*
 * Appends the SDK's common query parameters and a signature to page URLs, and converts between
 * maps and query strings. appendParams reads the AdSdkImpl singleton's fields and the device ids
 * and puts all of them in the query. Only media_id, user_id, device_ids and device_type are
 * signed, so show_type and task_id travel unsigned. mediaId, appKey and userId must already be
 * set, as the jump methods do, or signing fails and nothing is appended.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class UrlBuilder {
    public static String appendParams(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        Map<String, String> params = collectCommonParams(context);
        String sign = buildSignature(params, AdSdkImpl.getInstance().appKey);
        // Chooses the separator. For example, "…/home" becomes "…/home?media_id=…&sign=…", and
        // "…/x?a=1" becomes "…/x?a=1&media_id=…".
        if (url.contains("?")) {
            url = url + "&" + sign;
        } else {
            url = url + "?" + sign;
        }
        return url;
    }

    /**
     * Keys come out in HashMap order, not sorted, and the trailing & is removed. A null map or a
     * null value gives an empty string.
     */
    public static String toQueryString(Map<String, String> params) {
        if (params != null) {
            try {
                StringBuffer sb = new StringBuffer();
                Set<String> keys = params.keySet();
                for (String key : keys) {
                    sb.append(key);
                    sb.append("=");
                    sb.append(URLEncoder.encode(params.get(key), "utf-8"));
                    sb.append("&");
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                return sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns every parameter followed by sign=<signature> as one query fragment. Any failure,
     * including a null value, returns an empty string. appendParams then adds only a bare ? or &.
     */
    private static String buildSignature(Map<String, String> params, String appKey) {
        try {
            StringBuffer sb = new StringBuffer();
            Set<String> keys = params.keySet();
            for (String key : keys) {
                sb.append(key);
                sb.append("=");
                sb.append(URLEncoder.encode(params.get(key), "utf-8"));
                sb.append("&");
            }

            String media = params.get("media_id");
            String userId = params.get("user_id");
            String type = params.get("device_type");
            String ids = params.get("device_ids");

            // Builds a separate map so that only these four fields feed the signature, whatever
            // else is in the query.
            Map<String, String> signature = new HashMap<>();
            signature.put("media_id", media);
            signature.put("user_id", userId);
            signature.put("device_ids", ids);
            signature.put("device_type", type);
            String sign = SignUtils.signParams(signature, appKey);
            sb.append("sign=");
            sb.append(sign);
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("dyadsdk", "签名报错");
        }
        return "";
    }

    /**
     * show_type is 0 if no list jump has set taskType yet. task_id is added only when not empty.
     * user_id stays null until a jump method has stored a user.
     */
    private static Map<String, String> collectCommonParams(Context context) {

        String deviceType = "2";
        String media = AdSdkImpl.getInstance().mediaId;
        String userId = AdSdkImpl.getInstance().userId;
        String taskId = AdSdkImpl.getInstance().taskId;
        int taskType = AdSdkImpl.getInstance().taskType;
        String ids = DeviceInfo.getDeviceIds(context);

        Map<String, String> params = new HashMap<>();
        params.put("media_id", media);
        params.put("device_type", deviceType);
        params.put("user_id", userId);
        params.put("show_type", String.valueOf(taskType));
        if (!TextUtils.isEmpty(taskId)) {
            params.put("task_id", taskId);
        }
        try {
            params.put("device_ids", ids);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Takes the text between the first and second '?', then splits it on &. Each pair is split
     * only at its first '=', so values may contain '='. Pairs without '=' are dropped. A URL with
     * no '?' throws inside the try and yields an empty map. For example, "a?x=1&y=b=c&z" gives
     * {x=1, y=b=c}.
     */
    public static Map<String, String> parseQueryParams(String url) {
        Map<String, String> queryMap = new HashMap<String, String>(0);
        try {
            String query = url.split("\\?")[1];
            for (String param : query.split("&")) {
                String pair[] = param.split("=", 2);
                if (pair.length == 2) {
                    queryMap.put(pair[0], URLDecoder.decode(pair[1], "utf-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queryMap;
    }
}

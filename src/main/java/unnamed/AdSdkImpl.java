/*
 * Holds the SDK's process-wide settings in one lazily created instance and opens its web pages.
 * The init methods store the media id and app key and start an OAID fetch. The setters record
 * title-bar looks. Each jump method checks its input, fetches an OAID when none is stored, writes
 * the settings to shared preferences through PrefsUtils and then starts WebViewActivity.
 * UrlBuilder reads the public fields directly, so init must run before any jump or query; until
 * then the jump methods stop with a toast. getTaskList signs its request with the app key and
 * hands the server's data array to a JsonCallback.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.duoyou.task.sdk.WebViewActivity;
import com.duoyou.task.sdk.WebViewFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdSdkImpl implements AdSdkApi {
    /**
     * Created on the first getInstance call and never replaced afterwards, so every caller shares
     * the same fields.
     */
    private static AdSdkImpl instance;
    public String mediaId;
    public String appKey;
    public String userId;
    public String taskId;
    public int taskType;
    /**
     * Stays -1 until the three-argument setTitleBarColor runs; saveConfig stores it unchanged
     * either way.
     */
    public int titleColor = -1;
    public boolean isDarkMode = false;
    public String title;
    public String rightText;
    public View.OnClickListener rightClickListener;
    public int titleBarColor = -1;
    /**
     * Gates requestOaid. The three-argument init sets it back to true, so only the four-argument
     * init can turn fetching off.
     */
    private boolean oaidEnabled = true;

    private AdSdkImpl() {
    }

    public static AdSdkImpl getInstance() {
        if (instance == null) {
            instance = new AdSdkImpl();
        }
        return instance;
    }

    /**
     * Writes every setting except rightText and the click listener, which are kept only in memory.
     * Each key is committed on its own through PrefsUtils.
     */
    private void saveConfig(Context context) {
        PrefsUtils.put(context, "media_id", mediaId);
        PrefsUtils.put(context, "app_key", appKey);
        PrefsUtils.put(context, "user_id", userId);
        PrefsUtils.put(context, "task_id", taskId);
        PrefsUtils.put(context, "task_type", taskType);
        PrefsUtils.put(context, "title", title);
        PrefsUtils.put(context, "title_bar_color", titleBarColor);
        PrefsUtils.put(context, "title_color", titleColor);
        PrefsUtils.put(context, "is_dark", isDarkMode);
    }

    /**
     * A null or empty OAID is ignored, so a failed fetch never overwrites a value that is already
     * stored.
     */
    public static void saveOaid(Context context, String oaid) {
        if (!TextUtils.isEmpty(oaid)) {
            PrefsUtils.put(context, "oaid", oaid);
        }
    }

    /**
     * Does something only on Android 10 (Q) or later with oaidEnabled set. When isInit is true it
     * always fetches again; otherwise it fetches only if no OAID is stored yet. The result arrives
     * later through the listener, so it may be saved after the calling jump method has already
     * returned. Any exception is swallowed.
     */
    private void requestOaid(final Context context, final boolean isInit) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && oaidEnabled) {
                String oaid = PrefsUtils.get(context, "oaid", "");
                if (TextUtils.isEmpty(oaid) || isInit) {
                    OaidHelper helper = new OaidHelper(new OaidHelper.Listener() {
                        @Override
                        public void onOaid(final String oaid) {
                            Log.i("json", "dy oaid = " + oaid);
                            saveOaid(context, oaid);
                        }
                    });
                    helper.fetch(context);
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Turns OAID fetching back on and refreshes the OAID even when one is already stored.
     */
    @Override
    public void init(Context context, String mediaId, String appKey) {
        this.mediaId = mediaId;
        this.appKey = appKey;
        oaidEnabled = true;
        requestOaid(context, true);
    }

    /**
     * Same as the three-argument init, but the caller decides whether requestOaid may fetch.
     */
    @Override
    public void init(Context context, String mediaId, String appKey, boolean useOaid) {
        this.mediaId = mediaId;
        this.appKey = appKey;
        oaidEnabled = useOaid;
        requestOaid(context, true);
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setTitleBarColor(int titleBarColor) {
        this.titleBarColor = titleBarColor;
    }

    /**
     * Sets all three appearance values at once. The one-argument overload changes only the bar
     * colour.
     */
    @Override
    public void setTitleBarColor(int titleBarColor, int titleColor, boolean isDarkMode) {
        this.titleBarColor = titleBarColor;
        this.titleColor = titleColor;
        this.isDarkMode = isDarkMode;
    }

    @Override
    public void setRightText(String text, View.OnClickListener listener) {
        this.rightText = text;
        this.rightClickListener = listener;
    }

    /**
     * The checks run in order: init done, user id not empty, user id not the literal text null,
     * task id not empty. A failure shows a toast and returns before any field is changed or saved.
     * The task id is formatted into the detail page URL.
     */
    @Override
    public void jumpAdDetail(Context context, String userId, String taskId) {
        if (TextUtils.isEmpty(mediaId) || TextUtils.isEmpty(appKey)) {
            ToastUtils.showShort(context, "请先初始化SDK");
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            ToastUtils.showShort(context, "缺少用户ID");
            return;
        }

        // Only the exact strings "null" and "NULL" are rejected here. TextUtils.isEmpty lets them
        // through, and other casings still pass.
        if (!"null".equals(userId) && !"NULL".equals(userId)) {
            if (!TextUtils.isEmpty(taskId)) {
                requestOaid(context, false);
                this.userId = userId;
                this.taskId = taskId;
                saveConfig(context);
                WebViewActivity.start(context, String.format("https://h5.taskwall.example/tasks/%s", taskId), true);
            } else {
                ToastUtils.showShort(context, "缺少广告ID");
            }
        } else {
            ToastUtils.showShort(context, "用户ID不能为null或者NULL");
        }
    }

    /**
     * Runs the same checks as jumpAdDetail but needs no task id. It stores taskType, which
     * UrlBuilder sends as show_type. taskId keeps whatever value the last detail call set.
     */
    @Override
    public void jumpAdList(Context context, String userId, int taskType) {
        if (TextUtils.isEmpty(mediaId) || TextUtils.isEmpty(appKey)) {
            ToastUtils.showShort(context, "请先初始化SDK");
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            ToastUtils.showShort(context, "缺少用户ID");
            return;
        }

        if ("null".equals(userId) || "NULL".equals(userId)) {
            ToastUtils.showShort(context, "用户ID不能为null或者NULL");
            return;
        }

        requestOaid(context, false);
        this.userId = userId;
        this.taskType = taskType;
        saveConfig(context);

        WebViewActivity.start(context, "https://h5.taskwall.example/home");
    }

    /**
     * Same checks as jumpAdList. Only userId is updated before the settings are saved.
     */
    @Override
    public void jumpMine(Context context, String userId) {
        if (TextUtils.isEmpty(mediaId) || TextUtils.isEmpty(appKey)) {
            ToastUtils.showShort(context, "请先初始化SDK");
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            ToastUtils.showShort(context, "缺少用户ID");
            return;
        }

        if (!"null".equals(userId) && !"NULL".equals(userId)) {
            requestOaid(context, false);
            this.userId = userId;
            saveConfig(context);
            WebViewActivity.start(context, "https://h5.taskwall.example/participates");
        } else {
            ToastUtils.showShort(context, "用户ID不能为null或者NULL");
        }
    }

    /**
     * Opens the given URL directly, without the init or user-id checks the jump methods run.
     */
    @Override
    public void startWebViewActivity(Context context, String url) {
        WebViewActivity.start(context, url);
    }

    /**
     * Touches neither the singleton fields nor preferences. The values reach the fragment only as
     * arguments under the keys userId and taskType.
     */
    @Override
    public WebViewFragment getAdListFragment(String userId, int taskType) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        bundle.putInt("taskType", taskType);
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }

    /**
     * The signature covers only media_id, user_id and device_type. type, page, size and extra are
     * added after signing, so they are sent unsigned. If signing throws, for example because a
     * value is null, the callback gets code -1.
     */
    @Override
    public void getTaskList(final String userId, final PageQuery query, final JsonCallback callback) {
        String sign;
        try {
            Map<String, String> params = new HashMap<>();
            params.put("media_id", mediaId);
            params.put("user_id", userId);
            params.put("device_type", "2");
            sign = SignUtils.signParams(params, appKey);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(-1, "签名失败");
            }
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("media_id", mediaId);
        map.put("user_id", userId);
        map.put("device_type", "2");
        map.put("sign", sign);
        // With a null query, only the three signed parameters and the sign are sent.
        if (query != null) {
            if (!TextUtils.isEmpty(query.type)) {
                map.put("type", query.type);
            }
            // A page or size of zero or less is left out of the request. For example, page 0 sends
            // no page key at all.
            if (query.page > 0) {
                map.put("page", "" + query.page);
            }
            if (query.size > 0) {
                map.put("size", "" + query.size);
            }
            if (!TextUtils.isEmpty(query.extra)) {
                map.put("extra", query.extra);
            }
        }

        String url = "https://api.taskwall.example/api/list";
        // If the system property taskwall.api is set, its value replaces the base host; otherwise
        // the URL stays the same.
        url = url.replace("https://api.taskwall.example", System.getProperty("taskwall.api", "https://api.taskwall.example"));

        FileDownloader.request(url, map, new HttpRequest.ResultCallback() {
            @Override
            public void onFailure(final int code, final String msg) {
                if (callback != null) {
                    callback.onFailure(code, msg);
                }
            }

            @Override
            public void onResponse(final Object obj) {
                // A status_code of 200 counts as success, and a missing data array becomes an
                // empty one, so onSuccess never receives null. Any other code is passed on with
                // the server's message. A JSON parse error is reported as -1 with the exception
                // text.
                String res = (String) obj;
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    int statusCode = jsonObject.optInt("status_code");
                    String msg = jsonObject.optString("message");
                    if (statusCode == 200) {
                        JSONArray data = jsonObject.optJSONArray("data");
                        if (data == null) {
                            data = new JSONArray();
                        }
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(statusCode, msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(-1, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Returns a fixed version string.
     */
    @Override
    public String getSdkVersion() {
        return "1.9.8";
    }

    /**
     * Lets the host app supply its own OAID. An empty value is dropped, the same as with a fetched
     * one.
     */
    @Override
    public void putOAID(Context context, String oaid) {
        saveOaid(context, oaid);
    }


}

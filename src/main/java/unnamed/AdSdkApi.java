package unnamed;

import android.content.Context;
import android.view.View;

import com.duoyou.task.sdk.WebViewFragment;

public interface AdSdkApi {
    void init(Context context, String mediaId, String appKey);

    void init(Context context, String mediaId, String appKey, boolean useOaid);

    void setTitle(String title);

    void setTitleBarColor(int titleBarColor);

    void setTitleBarColor(int titleBarColor, int titleColor, boolean isDarkMode);

    void setRightText(String text, View.OnClickListener listener);

    void jumpAdDetail(Context context, String userId, String taskId);

    void jumpAdList(Context context, String userId, int taskType);

    void jumpMine(Context context, String userId);

    void startWebViewActivity(Context context, String url);

    WebViewFragment getAdListFragment(String userId, int taskType);

    void getTaskList(String userId, PageQuery query, JsonCallback callback);

    String getSdkVersion();

    void putOAID(Context context, String oaid);
}

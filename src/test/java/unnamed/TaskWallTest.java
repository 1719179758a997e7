/*
 * Exercises the SDK object from AdSdkImpl.getInstance under Robolectric: initialisation, opening
 * the task wall pages in a WebView activity or fragment, fetching the task list over HTTP, and its
 * helper utilities. resetSdk puts the configuration fields the tests change back to unset before
 * each test, and stopServer shuts down any LocalServer a test started. Page tests call the SDK,
 * take the intent it fired from the shadow of the launching context, build the activity from it,
 * and parse the URL its WebView last loaded to check parameters and the signature. The network
 * test points the API base at a LocalServer through the taskwall.api system property and blocks in
 * waitFor until the callback records a result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.LocalServer.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.duoyou.task.sdk.WebViewActivity;
import com.duoyou.task.sdk.WebViewFragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import testsupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class TaskWallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AdSdkImpl sdk = AdSdkImpl.getInstance();
    private LocalServer server;

    @Before
    public void resetSdk() {
        sdk.mediaId = null;
        sdk.appKey = null;
        sdk.taskId = null;
        sdk.title = null;
        sdk.rightText = null;
        sdk.rightClickListener = null;
        sdk.titleBarColor = -1;
        sdk.titleColor = -1;
        sdk.isDarkMode = false;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Rebuilds the expected signature from only the named keys with the key "k1" passed to init,
     * so comparing it with the sign parameter shows exactly which parameters the SDK signs;
     * unsigned ones such as show_type or page stay out.
     */
    private static String sign(Map<String, String> params, String... keys) throws Exception {
        Map<String, String> signed = new HashMap<>();
        for (String key : keys) {
            signed.put(key, params.get(key));
        }
        return SignUtils.signParams(signed, "k1");
    }

    private ActivityController<WebViewActivity> openStarted(Activity from) {
        // A null launcher means the SDK was called with the application context, so the intent is
        // taken from the application's shadow. getNextStartedActivity removes the intent it
        // returns, so each call sees the next start.
        Intent intent = from == null ? shadowOf(app).getNextStartedActivity() : shadowOf(from).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the WebView has loaded its URL before a test
        // reads it.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    private static ViewGroup screen(Activity activity) {
        // Child 0 of the content frame is the page's root layout; the helpers below expect the
        // title bar at index 0 and the WebView at index 1 inside it.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webView(Activity activity) {
        return (WebView) screen(activity).getChildAt(1);
    }

    private static String loadedUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void initFetchesAndKeepsOaidOnlyWhenEnabled() {
        sdk.init(app, "m1", "k1", false);
        // With the OAID flag false nothing is stored and the default comes back; the two later
        // three-argument inits must store an id and then keep it unchanged.
        assertEquals("", PrefsUtils.get(app, "oaid", ""));
        sdk.init(app, "m1", "k1");
        String oaid = PrefsUtils.get(app, "oaid", "");
        assertFalse(oaid.isEmpty());
        sdk.init(app, "m1", "k1");
        assertEquals(oaid, PrefsUtils.get(app, "oaid", ""));
    }

    @Test
    public void jumpAdListOpensSignedListUnderTheTitleBarSet() throws Exception {
        sdk.init(app, "m1", "k1");
        sdk.setTitle("任务");
        sdk.setTitleBarColor(Color.RED, Color.YELLOW, true);
        final List<View> clicks = new ArrayList<>();
        sdk.setRightText("规则", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add(v);
            }
        });
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.jumpAdList(host, "u1", 2);
        WebViewActivity activity = openStarted(host).get();

        String url = loadedUrl(activity);
        assertTrue(url, url.startsWith("https://h5.taskwall.example/home?"));
        Map<String, String> params = UrlBuilder.parseQueryParams(url);
        assertEquals("m1", params.get("media_id"));
        assertEquals("2", params.get("device_type"));
        assertEquals("u1", params.get("user_id"));
        assertEquals("2", params.get("show_type"));
        assertTrue(params.get("device_ids").contains(PrefsUtils.get(app, "oaid", "")));
        // The list page signs media_id, user_id, device_ids and device_type, but not show_type.
        assertEquals(sign(params, "media_id", "user_id", "device_ids", "device_type"), params.get("sign"));

        ViewGroup titleBar = (ViewGroup) screen(activity).getChildAt(0);
        // Inside the title bar, index 0 is the back control, 1 the title and 2 the right-hand
        // text.
        TextView title = (TextView) titleBar.getChildAt(1);
        TextView right = (TextView) titleBar.getChildAt(2);
        assertEquals("任务", title.getText().toString());
        assertEquals("规则", right.getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) titleBar.getBackground()).getColor());
        assertEquals(Color.YELLOW, title.getCurrentTextColor());
        // Passing true as the third argument of setTitleBarColor is expected to set the
        // light-status-bar flag on the decor view.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        right.performClick();
        assertEquals(1, clicks.size());
        titleBar.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void taskDetailReloadsOnReturnAndListDoesNot() {
        sdk.init(app, "m1", "k1");
        sdk.jumpAdDetail(app, "u1", "42");
        ActivityController<WebViewActivity> detail = openStarted(null);
        String url = loadedUrl(detail.get());
        assertTrue(url, url.startsWith("https://h5.taskwall.example/tasks/42?"));
        assertEquals("42", UrlBuilder.parseQueryParams(url).get("task_id"));
        // A pause followed by resume must reload the detail page exactly once, while the same
        // cycle on the list page below must not reload it.
        detail.pause().resume();
        assertEquals(1, shadowOf(webView(detail.get())).getReloadInvocations());

        sdk.jumpAdList(app, "u1", 1);
        ActivityController<WebViewActivity> list = openStarted(null);
        list.pause().resume();
        assertEquals(0, shadowOf(webView(list.get())).getReloadInvocations());
    }

    @Test
    public void jumpMineAndStartWebViewActivityOpenTheirPagesWithParameters() {
        sdk.init(app, "m1", "k1");
        sdk.jumpMine(app, "u3");
        String mine = loadedUrl(openStarted(null).get());
        assertTrue(mine, mine.startsWith("https://h5.taskwall.example/participates?"));
        assertEquals("u3", UrlBuilder.parseQueryParams(mine).get("user_id"));

        sdk.startWebViewActivity(app, "https://h5.taskwall.example/help?a=1");
        String page = loadedUrl(openStarted(null).get());
        // An existing query is kept and the SDK parameters follow it after "&" rather than a
        // second "?".
        assertTrue(page, page.startsWith("https://h5.taskwall.example/help?a=1&"));
        assertEquals("m1", UrlBuilder.parseQueryParams(page).get("media_id"));
    }

    @Test
    public void adListFragmentLoadsTheListForItsArguments() {
        sdk.init(app, "m1", "k1");
        WebViewFragment fragment = sdk.getAdListFragment("u2", 1);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow attaches the fragment at once, so its view, which is the WebView itself,
        // exists on the next line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        String url = shadowOf((WebView) fragment.getView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://h5.taskwall.example/home?"));
        Map<String, String> params = UrlBuilder.parseQueryParams(url);
        assertEquals("u2", params.get("user_id"));
        assertEquals("1", params.get("show_type"));
    }

    @Test
    public void jumpAdListStopsBeforeInitAndWithoutUserId() {
        sdk.jumpAdList(app, "u1", 2);
        // Each rejected call shows its own toast and starts no activity: first before init, then
        // with an empty user id, then with the literal text "null".
        assertEquals("请先初始化SDK", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        sdk.init(app, "m1", "k1");
        sdk.jumpAdList(app, "", 2);
        assertEquals("缺少用户ID", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        sdk.jumpAdList(app, "null", 2);
        assertEquals("用户ID不能为null或者NULL", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * getTaskList appends one entry per call and waits for it, so the calls in one test find their
     * outcomes at indexes 0, 1, 2 and 3 in order.
     */
    private final List<String> results = new ArrayList<>();

    private void getTaskList() throws Exception {
        PageQuery query = new PageQuery();
        query.type = "game";
        query.page = 2;
        query.size = 10;
        // A value with a space checks that it survives form encoding into the request body and
        // decoding back.
        query.extra = "x y";
        final int before = results.size();
        sdk.getTaskList("u1", query, new JsonCallback() {
            @Override
            public void onSuccess(JSONArray data) {
                results.add("ok " + data);
            }

            @Override
            public void onFailure(int code, String msg) {
                results.add(code + " " + msg);
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() > before;
            }
        });
    }

    @Test
    public void getTaskListPostsSignedQueryAndReadsEachReply() throws Exception {
        server = new LocalServer();
        // url("") yields the bare base address; it is set before init and before any request so
        // the SDK's calls reach the local server.
        System.setProperty("taskwall.api", server.url(""));
        sdk.init(app, "m1", "k1");

        server.reply("/api/list", "{\"status_code\":200,\"data\":[{\"id\":1},{\"id\":2}]}");
        getTaskList();
        assertEquals("ok [{\"id\":1},{\"id\":2}]", results.get(0));
        // The log entry is "METHOD uri body"; splitting with a limit of 3 keeps the body whole,
        // and prefixing "?" lets parseQueryParams read the form body as a query.
        String body = server.requestsTo("/api/list").get(0).split(" ", 3)[2];
        Map<String, String> params = UrlBuilder.parseQueryParams("?" + body);
        assertEquals("m1", params.get("media_id"));
        assertEquals("u1", params.get("user_id"));
        assertEquals("2", params.get("device_type"));
        // The list request signs only media_id, user_id and device_type; type, page, size and
        // extra travel unsigned.
        assertEquals(sign(params, "media_id", "user_id", "device_type"), params.get("sign"));
        assertEquals("game", params.get("type"));
        assertEquals("2", params.get("page"));
        assertEquals("10", params.get("size"));
        assertEquals("x y", params.get("extra"));

        // A JSON reply whose status_code is not 200 reaches onFailure with that code and message;
        // below, an unparseable body yields code -1 and an HTTP 500 yields 500.
        server.reply("/api/list", "{\"status_code\":403,\"message\":\"denied\"}");
        getTaskList();
        assertEquals("403 denied", results.get(1));
        server.reply("/api/list", "not json");
        getTaskList();
        assertTrue(results.get(2), results.get(2).startsWith("-1 "));
        server.reply("/api/list", 500, "down".getBytes());
        getTaskList();
        assertTrue(results.get(3), results.get(3).startsWith("500 "));
    }

    @Test
    public void versionAndPutOaid() {
        assertEquals("1.9.8", sdk.getSdkVersion());
        sdk.putOAID(app, "oaid-1");
        // An empty OAID must not replace the value stored by the call before it.
        sdk.putOAID(app, "");
        assertEquals("oaid-1", PrefsUtils.get(app, "oaid", ""));
        // getDeviceIds returns JSON text that includes the stored OAID under the key oaid.
        assertTrue(DeviceInfo.getDeviceIds(app).contains("\"oaid\":\"oaid-1\""));
    }

    @Test
    public void helpersWorkAsWritten() throws Exception {
        assertEquals("密文 text", AesCipher.decrypt(AesCipher.encrypt("密文 text")));
        assertEquals("", AesCipher.decrypt(""));

        File file = new File(app.getFilesDir(), "f.txt");
        assertTrue(FileUtils.writeString(file.getPath(), "内容", "UTF-8"));
        assertEquals("内容", FileUtils.readString(file.getPath(), "UTF-8"));
        assertNull(FileUtils.readString(new File(app.getFilesDir(), "none").getPath(), "UTF-8"));

        Map<String, String> params = new HashMap<>();
        params.put("b", "x y");
        params.put("a", "1");
        params.put("sign", "ignored");
        // Expected rule: sort by key, drop sign, form-encode values (the space becomes +), append
        // "&key=" and the key, then take lowercase MD5; here that is the MD5 of a=1&b=x+y&key=k1.
        String expected = SignUtils.md5("a=1&b=x+y&key=k1").toLowerCase();
        assertEquals(expected, SignUtils.signParams(params, "k1"));
        // md5Half keeps characters 8 to 23 of the 32-digit hex digest, the middle 16.
        assertEquals(expected.substring(8, 24), SignUtils.md5Half("a=1&b=x+y&key=k1"));
        // md5 itself returns uppercase hex, which is why the expected signature above is
        // lowercased.
        assertEquals("0CC175B9C0F1B6A831C399E269772661", SignUtils.md5("a"));

        PrefsUtils.put(app, "n", 5);
        assertEquals(5, PrefsUtils.get(app, "n", 0));
        assertEquals("d", PrefsUtils.get(app, "missing", "d"));

        // Empty text shows no toast at all, so no latest toast exists yet.
        ToastUtils.showShort(app, "");
        assertNull(ShadowToast.getLatestToast());
        ToastUtils.showLong(app, "hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("m").create();
        DialogUtils.showDialogSafely(activity, dialog);
        assertTrue(dialog.isShowing());
        DialogUtils.dismissDialogSafely(dialog);
        assertFalse(dialog.isShowing());

        assertTrue(new File(DownloadPaths.getDownloadDir(app)).isDirectory());

        Map<String, String> query = new HashMap<>();
        query.put("k", "a&b");
        // Reserved characters in values are percent-encoded, as & becomes %26, and a null map
        // gives an empty string.
        assertEquals("k=a%26b", UrlBuilder.toQueryString(query));
        assertEquals("", UrlBuilder.toQueryString(null));
        // A pair without "=" is skipped rather than failing, and a URL with no query yields an
        // empty map.
        assertEquals("v", UrlBuilder.parseQueryParams("http://h/p?k=v&bad").get("k"));
        assertTrue(UrlBuilder.parseQueryParams("http://h/p").isEmpty());

        WebView webView = new WebView(activity);
        WebViewConfigurator.configure(activity, webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // configure must turn on JavaScript, append the SDK marker to the user agent and refuse
        // mixed content.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(";taskwall-ad-android"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }
}

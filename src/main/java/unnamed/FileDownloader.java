package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class FileDownloader {
    /**
     * Posts params as a form body off the main thread; the callback runs on the main thread.
     */
    public static void request(final String url, final Map<String, String> params, final HttpRequest.ResultCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String body;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(UrlBuilder.toQueryString(params).getBytes("UTF-8"));
                    out.close();
                    code = conn.getResponseCode();
                    InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while (in != null && (n = in.read(buf)) != -1) {
                        bytes.write(buf, 0, n);
                    }
                    body = bytes.toString("UTF-8");
                    conn.disconnect();
                } catch (Exception e) {
                    code = code == HttpURLConnection.HTTP_OK ? -1 : code;
                    body = String.valueOf(e.getMessage());
                }
                final int result = code;
                final String text = body;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == HttpURLConnection.HTTP_OK) {
                            callback.onResponse(text);
                        } else {
                            callback.onFailure(result, text);
                        }
                    }
                });
            }
        }).start();
    }
}

package unnamed;

public final class HttpRequest {
    public interface ResultCallback {
        void onFailure(int code, String msg);

        void onResponse(Object obj);
    }
}

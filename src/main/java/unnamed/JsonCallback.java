package unnamed;

import org.json.JSONArray;

public interface JsonCallback {
    void onSuccess(JSONArray data);

    void onFailure(int code, String msg);
}

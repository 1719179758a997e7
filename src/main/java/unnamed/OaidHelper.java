package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public final class OaidHelper implements IIdentifierListener {
    public interface Listener {
        void onOaid(String oaid);
    }

    private final Listener listener;

    public OaidHelper(Listener listener) {
        this.listener = listener;
    }

    public void fetch(Context context) {
        MdidSdkHelper.InitSdk(context, true, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        if (isSupport && supplier != null) {
            String oaid = supplier.getOAID();
            if (!TextUtils.isEmpty(oaid)) {
                listener.onOaid(oaid);
            }
        }
    }
}

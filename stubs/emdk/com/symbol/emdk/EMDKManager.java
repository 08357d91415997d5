// Stand-in for the Zebra EMDK device library (com.symbol.emdk), which only a Zebra device has.
// It holds just the members ButtonActivity calls; the scanner is fed by tests (see Scanner).
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {

    /**
     * EMDK's FEATURE_TYPE has more values, such as PROFILE; this stub has only BARCODE.
     */
    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    private BarcodeManager barcodeManager;

    /** Opens the manager; as on the device, onOpened arrives later on the main thread. */
    public static EMDKResults getEMDKManager(Context context, final EMDKListener listener) {
        final EMDKManager manager = new EMDKManager();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onOpened(manager);
            }
        });
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    public Object getInstance(FEATURE_TYPE type) {
        if (type != FEATURE_TYPE.BARCODE) return null;
        if (barcodeManager == null) barcodeManager = new BarcodeManager();
        return barcodeManager;
    }

    public void release() {
        if (barcodeManager != null) barcodeManager.release();
        barcodeManager = null;
    }
}

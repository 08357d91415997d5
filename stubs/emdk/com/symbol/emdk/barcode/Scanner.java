// Stand-in for the Zebra EMDK device library (com.symbol.emdk.barcode), which only a Zebra device
// has. A test plays the scan engine with Scanner.deliverScanData.
package com.symbol.emdk.barcode;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scanner {

    /**
     * EMDK also has SOFT_ONCE and SOFT_ALWAYS triggers; this stub keeps only HARD and never reads
     * triggerType.
     */
    public enum TriggerType { HARD }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    private static final List<Scanner> enabledScanners = new CopyOnWriteArrayList<Scanner>();

    public TriggerType triggerType = TriggerType.HARD;
    private final List<DataListener> dataListeners = new CopyOnWriteArrayList<DataListener>();
    private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
    private boolean enabled;
    private boolean readPending;

    Scanner() {
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    /** As on the device, the scanner reports IDLE (later, on the main thread) once enabled. */
    public void enable() throws ScannerException {
        enabled = true;
        enabledScanners.add(this);
        postStatus(StatusData.ScannerStates.IDLE);
    }

    public void disable() throws ScannerException {
        enabled = false;
        readPending = false;
        enabledScanners.remove(this);
    }

    /** Arms one read; the next trigger pull delivers its data. */
    public void read() throws ScannerException {
        if (!enabled) throw new ScannerException("Scanner is not enabled");
        if (readPending) throw new ScannerException("A read is already pending");
        readPending = true;
    }

    void release() {
        enabled = false;
        readPending = false;
        enabledScanners.remove(this);
    }

    /**
     * Test hook standing in for the scan engine: hands the collection to the data listeners of
     * every enabled scanner with a read pending (on the calling thread), ends that read and then
     * reports IDLE, as the device does. Returns the number of scanners that took the data.
     */
    public static int deliverScanData(ScanDataCollection scanDataCollection) {
        int delivered = 0;
        for (Scanner scanner : enabledScanners) {
            if (!scanner.readPending) continue;
            scanner.readPending = false;
            for (DataListener listener : scanner.dataListeners) listener.onData(scanDataCollection);
            // Only IDLE is ever posted here; on a device the scanner also reports WAITING after
            // read() and SCANNING while it decodes.
            scanner.postStatus(StatusData.ScannerStates.IDLE);
            delivered++;
        }
        return delivered;
    }

    private void postStatus(final StatusData.ScannerStates state) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (StatusListener listener : statusListeners) listener.onStatus(new StatusData(state));
            }
        });
    }
}

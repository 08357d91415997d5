// Stand-in for the Zebra EMDK device library (com.symbol.emdk.barcode), which only a Zebra device
// has.
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class BarcodeManager {

    /**
     * EMDK also names specific scanners besides DEFAULT; this stub has only DEFAULT.
     */
    public enum DeviceIdentifier { DEFAULT }

    private final List<Scanner> scanners = new ArrayList<Scanner>();

    public Scanner getDevice(DeviceIdentifier deviceIdentifier) {
        Scanner scanner = new Scanner();
        scanners.add(scanner);
        return scanner;
    }

    /** Called by EMDKManager.release: the device's scanners stop delivering. */
    public void release() {
        for (Scanner scanner : scanners) scanner.release();
        scanners.clear();
    }
}

// Stand-in for the Zebra EMDK device library (com.symbol.emdk.barcode), which only a Zebra device
// has.
package com.symbol.emdk.barcode;

public class StatusData {

    /**
     * EMDK also has WAITING, SCANNING, DISABLED and ERROR.
     */
    public enum ScannerStates { IDLE }

    private final ScannerStates state;

    public StatusData(ScannerStates state) {
        this.state = state;
    }

    public ScannerStates getState() {
        return state;
    }
}

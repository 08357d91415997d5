// Stand-in for the Zebra EMDK device library (com.symbol.emdk.barcode), which only a Zebra device
// has. Built by tests with the scanned texts, as the scan engine would.
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public class ScanDataCollection {

    /**
     * This stub's ScanData holds only the text; EMDK's also reports the label type and time stamp.
     */
    public static class ScanData {
        private final String data;

        public ScanData(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }

    private final ScannerResults result;
    private final ArrayList<ScanData> scanData = new ArrayList<ScanData>();

    public ScanDataCollection(ScannerResults result, String... data) {
        this.result = result;
        for (String item : data) scanData.add(new ScanData(item));
    }

    public ScannerResults getResult() {
        return result;
    }

    public ArrayList<ScanData> getScanData() {
        return scanData;
    }
}

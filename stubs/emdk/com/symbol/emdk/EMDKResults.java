// Stand-in for the Zebra EMDK device library (com.symbol.emdk), which only a Zebra device has.
package com.symbol.emdk;

public class EMDKResults {

    /**
     * EMDK defines many more status codes.
     */
    public enum STATUS_CODE { SUCCESS, FAILURE }

    public STATUS_CODE statusCode;

    public EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}

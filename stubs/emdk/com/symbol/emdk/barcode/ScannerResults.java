// Stand-in for the Zebra EMDK device library (com.symbol.emdk.barcode), which only a Zebra device
// has.
package com.symbol.emdk.barcode;

/**
 * EMDK defines many more result codes.
 */
public enum ScannerResults { SUCCESS, FAILURE }

/*
 * Holds one grid row as a column count and a string array sized to that count.
 */
package com.alnorel.powertrack;

public class GridViewData {
	private int columnsCount;
	private String[] columnValues;

	public int getColumnsCount() {
		return columnsCount;
	}

	public String[] getColumnValues() {
		return columnValues;
	}

	public void setColumnValues(int count, String[] array) {

		this.columnsCount = count;
		// Copies the first count entries; for example, count 3 with a two-element array leaves the
		// third slot null. A count of zero or less keeps the previous array.
		if (columnsCount > 0) {
			columnValues = new String[columnsCount];
			for (int i = 0; i < columnsCount; i++) {
				if (i <= array.length - 1) {
					columnValues[i] = array[i];
				}
			}
		}
	}
}

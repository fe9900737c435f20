/*
 * Holds one table that the collector writes as one CSV entry of its zip: the column names become
 * the first line, and each row becomes a further line in insertion order.
 */
package com.telletix.swip;

import java.util.ArrayList;
import java.util.List;

/**
 * The table a SwipSource collects: column names and rows of string cells, where a null cell
 * stands for no value.
 */
public class SwipData {

    private String[] columnNames;

    private final List<String[]> rows = new ArrayList<>();

    public String[] getColumnNames() {
        return this.columnNames;
    }

    public void setColumnNames(final String[] columnNames) {
        this.columnNames = columnNames;
    }

    public List<String[]> getRows() {
        return this.rows;
    }

    /**
     * Nothing checks the row's length against the column count.
     */
    public void addRow(final String[] row) {
        this.rows.add(row);
    }
}

package com.dynatrace.models.response;

import java.util.ArrayList;
import java.util.List;

/**
 * One result row, with its columns in SELECT order.
 */
public class Row {
    private List<Column> columns = new ArrayList<>();

    @Override
    public String toString() {
        return columns.toString();
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void addColumn(Column column) {
        this.columns.add(column);
    }

    /**
     * Finds a column by name, ignoring case as ResultSet.findColumn does, since drivers report
     * unquoted names in different cases
     * @return The column, if found, else null
     */
    public Column getColumnByName(String name) {
        // The first match wins, so for duplicate names (two ID columns from a join) the earlier
        // column is returned.
        for (Column column : columns) {
            if (column.getName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        return null;
    }
}

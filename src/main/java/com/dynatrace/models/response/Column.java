/*
 * Holds one cell of a result row: its position, the column name as the driver reported it, and its
 * value as text; toString gives name=value.
 */
package com.dynatrace.models.response;

public class Column {
    private int index;
    private String name;
    private String value;

    public Column(int index, String name, String value) {
        this.index = index;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

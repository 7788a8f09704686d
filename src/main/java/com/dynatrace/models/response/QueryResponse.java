/*
 * Carries the outcome of one configured query as a mutable bean: its name, start timestamp and
 * duration, an error flag with its message, and the rows in the order they were added. The rows
 * list starts empty and only grows through addRow, so a query that failed still returns an empty
 * list rather than null.
 */
package com.dynatrace.models.response;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one configured query: its rows, or its own error.
 */
public class QueryResponse {
    private String name;
    private Long timestamp;
    private Long duration;
    private boolean error;
    private String errorMessage;
    /**
     * Starts empty so getRows never returns null; getRows hands out this same list, so a caller's
     * changes to it show here too.
     */
    private List<Row> rows = new ArrayList<>();

    @Override
    public String toString() {
        return "QueryResponse{" +
                "name='" + name + '\'' +
                ", duration=" + duration +
                ", error=" + error +
                ", errorMessage='" + errorMessage + '\'' +
                ", rows=" + rows +
                '}';
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Timestamp of the query's start, in seconds
     * @return The timestamp for this query
     */
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<Row> getRows() {
        return rows;
    }

    public void addRow(Row row) {
        this.rows.add(row);
    }
}

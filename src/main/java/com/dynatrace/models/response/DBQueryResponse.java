/*
 * Holds the outcome of a database query run (duration, timestamp, error flag and message, and one
 * entry per query) and loads it from a JSON results file with Gson. Callers either build it
 * through a constructor and add query entries, or read it back with parseResponse.
 */
package com.dynatrace.models.response;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBQueryResponse {
    private static final Logger log = LogManager.getLogger("dynatrace-jdbc-connector");

    private Long duration;
    private Long timestamp;
    private boolean error;
    private String errorMessage;
    private List<QueryResponse> queries;

    @Override
    public String toString() {
        // The text leaves out the timestamp and the per-query entries.
        return "Response{" +
                "time=" + duration +
                ", error=" + error +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }

    /**
     * The timestamp stays null here, and the list is stored as given, so addQueryResponse fails if
     * it is null or unmodifiable.
     */
    public DBQueryResponse(Long time, boolean error, String errorMessage, List<QueryResponse> queries) {
        this.duration = time;
        this.error = error;
        this.errorMessage = errorMessage;
        this.queries = queries;
    }

    /**
     * Starts as failed, with an empty mutable list. Gson builds objects through this constructor,
     * so a results file without "error" or "queries" keeps these defaults.
     */
    public DBQueryResponse(){
        this.error = true;
        this.queries = new ArrayList<>();
    }

    /**
     * Timestamp of this response
     * @return The timestamp for this response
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

    public List<QueryResponse> getQueries() {
        return queries;
    }

    public void setQueries(List<QueryResponse> queries) {
        this.queries = queries;
    }

    public void addQueryResponse(QueryResponse queryResponse) {
        this.queries.add(queryResponse);
    }


    /**
     * Parses the query result from the results folder under the given temp folder
     * @return The parsed DBQueryResponse
     * @throws IOException IOException
     */
    public static DBQueryResponse parseResponse(String tempFolder, String endpoint) throws IOException {
        // For example, tempFolder "/tmp/x" and endpoint "db1" give "/tmp/x/results/db1.json".
        Path filePath = Paths.get(tempFolder, "results", String.format("%s.json", endpoint));
        log.info("Attempting to read file '{}'", filePath);
        // The bytes are decoded with the platform default charset.
        String contents = new String(Files.readAllBytes(filePath));
        return new Gson().fromJson(contents, DBQueryResponse.class);
    }
}

/*
 * Turns a DBQueryResponse into metric lines and posts them in one HTTP request to a metrics ingest
 * endpoint. sendResponse looks up each query's config by name, builds a dimension map from extra
 * dimensions, the query name and optional dimension columns, and creates one metric per numeric
 * value taken from the rows. All metrics share the name custom.db.query and are told apart by
 * their dimensions, among them column. sendMINTLines joins the lines and POSTs them with an API
 * token header, throwing IOException on an HTTP error status.
 */
package com.dynatrace.jdbc.connector;

import com.dynatrace.models.config.Config;
import com.dynatrace.models.config.QueryConfig;
import com.dynatrace.models.mint.MintMetric;
import com.dynatrace.models.response.Column;
import com.dynatrace.models.response.DBQueryResponse;
import com.dynatrace.models.response.QueryResponse;
import com.dynatrace.models.response.Row;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResponseSender {
    private static final Logger log = LogManager.getLogger("dynatrace-jdbc-connector");

    public static final MediaType PLAIN = MediaType.get("text/plain; charset=utf-8");

    private final OkHttpClient httpClient;
    private final String apiURL;
    private final String apiToken;

    /**
     * call() builds one sender, and so one OkHttpClient, per run.
     */
    public ResponseSender(String apiURL, String apiToken) {
        this.apiURL = apiURL;
        this.apiToken = apiToken;
        // The default client verifies the server's certificate chain and hostname
        this.httpClient = new OkHttpClient();
    }

    public void sendResponse(Config config, DBQueryResponse response) throws IOException {
        String metricName = "custom.db.query";

        List<MintMetric> metrics = new ArrayList<>();

        // Go through all queries and send metrics based on the query config
        for (QueryResponse queryResponse : response.getQueries()) {
            // The config decides which columns of this query become values or dimensions.
            QueryConfig queryConfig = config.findQueryByName(queryResponse.getName());
            log.info("Sending response for query {} with config {}", queryResponse, queryConfig);

            Map<String, String> dimensions = new HashMap<>();

            // Add all extra dimensions to the metric
            for (String rawDimension : queryConfig.getExtraDimensions()) {
                // Entries must hold exactly one '=', e.g. 'Data Center=eu' becomes data_center=eu,
                // while 'a=b=c' or 'a' are dropped.
                String[] dimension = rawDimension.split("=");
                if (dimension.length == 2) {
                    dimensions.put(slugify(dimension[0]), dimension[1]);
                }
            }
            // Add query name as dimension to the metric
            dimensions.put("query_name", queryResponse.getName());

            // An empty value_columns list switches to single-value mode, where only the first
            // column of the first row is reported.
            boolean reportingSpecificColumns = !queryConfig.getValueColumns().isEmpty();

            // If the value_columns are not empty, add the dimension_columns as dimensions
            // and send the values of the value_columns of each row as metrics
            // If the value_columns are empty, send only the value of the first column of the first row
            for (Row row : queryResponse.getRows()) {
                // Each row starts from a fresh copy of the query-level dimensions, so dimension
                // columns of one row do not carry over to the next.
                Map<String, String> rowDimensions = new HashMap<>(dimensions);
                if (reportingSpecificColumns) {
                    for (String columnName : queryConfig.getDimensionColumns()) {
                        Column col = row.getColumnByName(columnName);
                        if (col != null) {
                            rowDimensions.put(slugify(columnName), col.getValue());
                        } else {
                            log.warn("Column {} not found in row {}", columnName, row);
                        }
                    }
                    for (String columnName : queryConfig.getValueColumns()) {
                        Column col = row.getColumnByName(columnName);
                        if (col != null) {
                            // Non-numeric values, such as null from SQL NULL or text, are skipped
                            // with a warning instead of ending the row.
                            if (!NumberUtils.isParsable(col.getValue())) {
                                log.warn("Column {} value {} is not a number", columnName, col.getValue());
                                continue;
                            }
                            // The same rowDimensions map is passed to each metric of the row, with
                            // column set to the current value column's name just before each
                            // metric is made.
                            rowDimensions.put("column", columnName);
                            MintMetric metric = new MintMetric(metricName, Double.parseDouble(col.getValue()), rowDimensions);
                            log.info("Adding metric {}", metric);
                            metrics.add(metric);
                        } else {
                            log.warn("Column {} not found in row {}", columnName, row);
                        }
                    }
                } else {
                    // Takes the first column of the row; with a non-numeric value nothing is sent
                    // for this query, and either way the break that follows skips all later rows.
                    Column col = row.getColumns().get(0);
                    rowDimensions.put("column", col.getName());
                    if (!NumberUtils.isParsable(col.getValue())) {
                        log.warn("Column {} value {} is not a number", col.getName(), col.getValue());
                       break;
                    }
                    MintMetric metric = new MintMetric(metricName, Double.parseDouble(col.getValue()), rowDimensions);
                    log.info("Adding metric {}", metric);
                    metrics.add(metric);
                    break;
                }
            }
        }

        // No request is made when no numeric value was found.
        if (metrics.isEmpty()) {
            log.info("No metrics to send");
            return;
        }

        List<String> lines = new ArrayList<>();
        for (MintMetric metric : metrics) {
            lines.add(metric.toMintLine());
        }
        sendMINTLines(lines);
    }

    /**
     * Sends all lines in one request body separated by newlines, with the token in an Api-Token
     * Authorization header.
     */
    public void sendMINTLines(List<String> lines) throws IOException {
        // Append the ingest path to the API URL
        String mintIngestURL = apiURL + "/api/v2/metrics/ingest";
        // Check if already contains ingest and if so, use the URL as is
        if (apiURL.contains("ingest")) {
            // A URL containing ingest anywhere is used as given; any other URL gets the v2 ingest
            // path appended.
            mintIngestURL = apiURL;
        }


        log.info("Sending {} MINT lines to {}", lines.size(), mintIngestURL);
        log.debug("MINT lines: {}", lines);
        // use the client to send the request to the API

        RequestBody body = RequestBody.create(String.join("\n", lines), PLAIN);
        Request request = new Request.Builder().url(mintIngestURL)
                .header("Authorization", "Api-Token " + apiToken)
                .post(body)
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            // The body is read before the status check so the server's message can go into both
            // the log and the exception.
            String mintResponse = Objects.requireNonNull(response.body()).string();
            log.info("MINT response: {}", mintResponse);

            // Only statuses of 400 and above throw, and call() turns that into the response's
            // error flag.
            if (response.code() >= 400) {
                log.error("Error sending MINT lines: {}", mintResponse);
                throw new IOException(String.format("Error sending MINT lines, HTTP %d: %s", response.code(), mintResponse));
            }
        }
    }

    /**
     * Makes a dimension key from free text: runs of whitespace become one underscore, characters
     * outside the allowed set are removed and the result is lowercased, e.g. 'Region Name!'
     * becomes region_name.
     */
    public String slugify(String input) {
        String noWhitespace = input.replaceAll("\\s+", "_"); // Replace whitespace with underscore
        String noPunctuation = noWhitespace.replaceAll("[^a-zA-Z0-9-_]", ""); // Remove punctuation
        return noPunctuation.toLowerCase(); // Convert to lowercase
    }
}

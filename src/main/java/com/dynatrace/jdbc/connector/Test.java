/*
 * Re-sends a response saved earlier without querying a database: it parses the config and the
 * stored response for endpoint 123 under a fixed folder, then posts the metrics using the same
 * environment variables as JDBCConnector.call(). The error flag set on failure is only logged, not
 * written back.
 */
package com.dynatrace.jdbc.connector;

import com.dynatrace.models.config.Config;
import com.dynatrace.models.response.DBQueryResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.lookup.MainMapLookup;

public class Test {
    public static final Logger log = LogManager.getLogger("dynatrace-jdbc-connector");

    public static void main(String[] args) throws IOException {
        MainMapLookup.setMainArguments(args);
        Config config = Config.parseConfig("C:/tmp/dbquery", "123");
        DBQueryResponse response = DBQueryResponse.parseResponse("C:/tmp/dbquery", "123");

        try {
            // Get api URL and token from environment
            String apiURL = System.getenv("DYNATRACE_API_URL");
            String apiToken = System.getenv("DYNATRACE_API_TOKEN");
            ResponseSender responseSender = new ResponseSender(apiURL, apiToken);
            responseSender.sendResponse(config, response);
        } catch (Exception e) {
            log.error("Error sending response", e);
            response.setError(true);
            response.setErrorMessage(e.getMessage());
        }
    }
}

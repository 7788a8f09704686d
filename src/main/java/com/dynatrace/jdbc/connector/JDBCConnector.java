/*
 * Runs a command-line job that reads a query configuration for one endpoint, connects to a
 * database over JDBC, runs each configured query and gathers every row as name/value columns into
 * one response. call() sets the order: it makes the results and log folders, runs runQueries(),
 * stamps the total duration and start time, hands the response to ResponseSender for metric
 * ingest, and then writes the response as JSON under the temp folder. runQueries() stores the
 * parsed config in a field, and call() reads that field when sending. Failures before or during
 * querying are recorded in the response rather than thrown.
 */
package com.dynatrace.jdbc.connector;

import com.dynatrace.models.config.Config;
import com.dynatrace.models.config.QueryConfig;
import com.dynatrace.models.response.Column;
import com.dynatrace.models.response.DBQueryResponse;
import com.dynatrace.models.response.QueryResponse;
import com.dynatrace.models.response.Row;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;

/**
 * Picocli fills the two option fields before call() runs, and the integer that call() returns
 * becomes the process exit code in Main.
 */
public class JDBCConnector implements Callable<Integer> {
    private static final Logger log = LogManager.getLogger("dynatrace-jdbc-connector");

    /**
     * Selects which config to load, appears in log lines and names the JSON results file.
     */
    @CommandLine.Option(names = "-endpoint", description = "the Dynatrace endpoint ID")
    String endpoint;

    /**
     * Root folder that Config.parseConfig reads from; the results and log subfolders are created
     * under it.
     */
    @CommandLine.Option(names = "-tempfolder", description = "the folder used to store config and results")
    String tempFolder;

    /**
     * Assigned by runQueries() and read afterwards in call() to match each query response to its
     * configured query when sending.
     */
    Config config;
    ResponseSender responseSender;

    /**
     * The result of mkdirs is not checked, so a folder that cannot be made only surfaces later,
     * when writeResponse cannot open its file and call() returns 1.
     */
    private void createTempDirectories() {
        File directory = new File(tempFolder, "results");
        if (!directory.exists()) {
            log.info("Creating directory {}", directory);
            directory.mkdirs();
        }
        directory = new File(tempFolder, "log");
        if (!directory.exists()) {
            log.info("Creating directory {}", directory);
            directory.mkdirs();
        }
    }

    @Override
    public Integer call() {
        createTempDirectories();

        // Duration covers config parsing, connecting and all queries in milliseconds; the
        // timestamp is the start in whole seconds, e.g. a start of 5250 ms gives 5.
        long start = System.currentTimeMillis();
        DBQueryResponse response = runQueries();
        long elapsed = System.currentTimeMillis() - start;
        response.setDuration(elapsed);
        response.setTimestamp(start / 1000);

        // Send response
        try {
            // Get api URL and token from environment
            String apiURL = System.getenv("DYNATRACE_API_URL");
            String apiToken = System.getenv("DYNATRACE_API_TOKEN");
            ResponseSender responseSender = new ResponseSender(apiURL, apiToken);
            // An exception from building or sending the request, including an HTTP status of 400
            // or more, lands in the catch below, so the response is still written, with the error
            // flag set.
            responseSender.sendResponse(config, response);
        } catch (Exception e) {
            log.error("Error sending response", e);
            response.setError(true);
            response.setErrorMessage(e.getMessage());
        }

        // A results file that cannot be written fails the command
        return writeResponse(response) ? 0 : 1;
    }

    /**
     * Every failure path returns a DBQueryResponse with the error flag set instead of throwing.
     */
    public DBQueryResponse runQueries() {
        // Steps run in a fixed order: parse config, load driver, build URL, connect, query; each
        // early return leaves the response with no query results and a single error message.
        DBQueryResponse response = new DBQueryResponse();
        Connection connection = null;

        log.info("Starting JDBC connector for endpoint '{}', and tempFolder '{}'", endpoint, tempFolder);

        try {
            // Assigns the shared config field that call() uses later for sending.
            config = Config.parseConfig(tempFolder, endpoint);
        } catch (IOException ex) {
            String errorMessage = String.format("Could not parse the config: %s", ex);
            log.fatal(errorMessage, ex);
            response.setErrorMessage(errorMessage);
            response.setError(true);
            return response;
        }

        try {
            log.info("Trying to load the driver class '{}'", config.getDriverClassName());
            // Loading the class runs its static initializer, which is where JDBC drivers register
            // themselves with DriverManager; a driver class that is not on the classpath ends the
            // run here.
            Class.forName(config.getDriverClassName());
        } catch (ClassNotFoundException ex) {
            String errorMessage = String.format("Could not load the driver class: %s", ex);
            log.fatal(errorMessage, ex);
            response.setErrorMessage(errorMessage);
            response.setError(true);
            return response;
        }

        log.info("Successfully loaded the driver class '{}'", config.getDriverClassName());

        String connectionString = "";
        // A non-empty connection string in the config takes precedence over the host, port and
        // database fields.
        if (!config.getConnectionString().isEmpty()) {
            connectionString = config.getConnectionString();
            log.info("Using connection string from config");
        } else {
            log.info("Building connection string from config");
            // Build the connection string depending on the driver class
            switch (config.getDriverClassName()) {
                case "com.ibm.db2.jcc.DB2Driver":
                    // Build the DB2 connection string
                    connectionString = String.format("jdbc:db2://%s:%d/%s", config.getHost(), config.getPort(), config.getDatabase());
                    if (config.isUseSSL()) {
                        connectionString += ":sslConnection=true;";
                    }
                    break;
                case "com.microsoft.sqlserver.jdbc.SQLServerDriver":
                    // Build the SQL Server connection string
                    connectionString = String.format("jdbc:sqlserver://%s:%d;databaseName=%s;", config.getHost(), config.getPort(), config.getDatabase());
                    break;
                case "oracle.jdbc.driver.OracleDriver":
                    // Build the Oracle connection string, using a SID or a service name
                    if (config.getOracleListenerType().equals("SID")) {
                        connectionString = String.format("jdbc:oracle:thin:@%s:%d:%s", config.getHost(), config.getPort(), config.getDatabase());
                    } else {
                        // SERVICE_NAME
                        connectionString = String.format("jdbc:oracle:thin:@%s:%d/%s", config.getHost(), config.getPort(), config.getDatabase());
                    }
                    break;
                case "com.mysql.cj.jdbc.Driver":
                    // Build the MySQL connection string
                    connectionString = String.format("jdbc:mysql://%s:%s/%s", config.getHost(), config.getPort(), config.getDatabase());
                    break;
                case "org.postgresql.Driver":
                    connectionString = String.format("jdbc:postgresql://%s:%d/%s", config.getHost(), config.getPort(), config.getDatabase());
                    break;
                // Unknown driver classes, and the literal value invalid, leave the connection
                // string empty.
                case "invalid":
                default:
            }
        }

        // This pool is handed to setNetworkTimeout for the driver's use and is shut down in the
        // outer finally on every return path.
        ExecutorService networkTimeoutExecutor = Executors.newFixedThreadPool(10);
        try {
            log.info("Attempting to connect to the database using connection string {}", connectionString);
            // A failed connection, including one attempted with the empty string left by an
            // unknown driver class, ends in the SQLException catch below; the network timeout set
            // next is 600000 ms, and past that limit JDBC calls throw SQLException.
            connection = DriverManager.getConnection(connectionString, config.getUsername(), config.getPassword());
            log.info("Successfully connected to the database server {}", connectionString);
            // Set the network timeout to 10 minutes
            connection.setNetworkTimeout(networkTimeoutExecutor, 600000);

            // A single statement is reused for every query; under JDBC, running a new query on it
            // closes the previous ResultSet.
            Statement statement = connection.createStatement();

            // A failing query is recorded on its own QueryResponse and the loop moves on, so one
            // bad query does not stop the rest.
            for (QueryConfig queryConfig : config.getQueries()) {
                // Keep track of the start time of the query
                long start = System.currentTimeMillis();
                // Create a new query response for each query
                QueryResponse queryResponse = new QueryResponse();
                queryResponse.setName(queryConfig.getName());
                queryResponse.setTimestamp(start / 1000);
                log.info("Attempting to run query '{}'", queryConfig.getName());
                try {
                    ResultSet resultSet = statement.executeQuery(queryConfig.getQuery());
                    ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                    int columnCount = resultSetMetaData.getColumnCount();
                    while (resultSet.next()) {
                        Row row = new Row();
                        // JDBC columns are numbered from 1, and that index is kept on each Column;
                        // getString yields null for SQL NULL, so a Column value can be null.
                        for (int i = 1; i <= columnCount; i++) {
                            row.addColumn(new Column(i, resultSetMetaData.getColumnName(i), resultSet.getString(i)));
                        }
                        // Add the row to the query response
                        queryResponse.addRow(row);
                    }
                } catch (SQLException ex) {
                    // The error text carries the query string as well as the driver message.
                    String errorMessage = String.format("Could not execute query '%s', queryString: '%s': %s", queryConfig.getName(), queryConfig.getQuery(), ex.getMessage());
                    log.fatal(errorMessage, ex);
                    queryResponse.setError(true);
                    queryResponse.setErrorMessage(errorMessage);

                } finally {
                    // Calculate the duration of the query
                    long elapsed = System.currentTimeMillis() - start;
                    // Runs on success and failure alike, so every configured query appears in the
                    // response, in config order and with its duration.
                    queryResponse.setDuration(elapsed);
                    log.info("Query response: '{}'", queryResponse);
                    // Add the query response to the main response
                    response.addQueryResponse(queryResponse);
                }
            }

            log.info("Closing the connection to the database");
            statement.close();
            connection.close();

            // Clears the error only after connecting and looping complete; individual query
            // failures stay on their own QueryResponse.
            response.setError(false);
            return response;
        } catch (SQLException ex) {
            // Reached when connecting, setting the timeout, creating the statement or closing
            // fails; query results already added stay in the response.
            String errorMessage = String.format("Could not connect to the database using %s: %s", config.getDriverClassName(), ex);
            log.fatal(errorMessage, ex);
            response.setError(true);
            response.setErrorMessage(errorMessage);
            return response;
        } finally {
            // Close the connection (and its statement) when a step after connecting failed
            if (connection != null) {
                try {
                    // On the success path this closes an already closed connection, which JDBC
                    // defines as a no-op.
                    connection.close();
                } catch (SQLException ignored) {
                    // The failure that led here is the one reported
                }
            }
            networkTimeoutExecutor.shutdown();
        }
    }

    private boolean writeResponse(DBQueryResponse response) {
        try {
            // The target is results/<endpoint>.json under the temp folder, and an earlier file of
            // that name is overwritten.
            Path filePath = Paths.get(tempFolder, "results", String.format("%s.json", endpoint));
            log.info("Writing results to file: {}", filePath);

            try (FileWriter f = new FileWriter(filePath.toString())) {
                // Pretty-printed with HTML escaping off, so characters such as < and = in queries
                // and error messages stay literal in the JSON.
                new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(response, f);
                f.flush();
            }
            return true;
        } catch (IOException ex) {
            // A write failure is logged, and call() returns 1.
            log.fatal("Could not write results to file", ex);
            return false;
        }
    }
}

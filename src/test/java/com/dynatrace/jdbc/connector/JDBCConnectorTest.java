/*
 * Runs the whole connector end to end against in-memory H2 databases: each test creates tables,
 * writes a JSON config under tempFolder/config named after the endpoint, runs the command through
 * picocli, and reads back the results file that the run wrote for that endpoint. The helpers build
 * the config JSON with single quotes, which writeConfig turns into double quotes before writing.
 * The checks cover row order and values, the case of column names, password decoding, failures of
 * the whole run and one failing query among working ones.
 */
package com.dynatrace.jdbc.connector;

import com.dynatrace.models.response.DBQueryResponse;
import com.dynatrace.models.response.QueryResponse;
import com.dynatrace.models.response.Row;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JDBCConnectorTest {
    /**
     * JUnit gives each test a fresh empty directory; it is passed as the connector's -tempfolder,
     * so config, results and log all live under it.
     */
    @TempDir
    Path tempFolder;

    /**
     * Opens an in-memory H2 database that stays alive until the JVM ends, and runs the given SQL.
     */
    static Connection database(String name, String password, String... sql) throws SQLException {
        // The user is always sa, the same as config() writes, and the password given here is the
        // one the connector must present; because the database outlives this connection, the
        // connector's own connection to jdbc:h2:mem:<name> sees these tables.
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", password);
        for (String statement : sql) {
            // Statements run in the order given, so CREATE must come before INSERT.
            connection.createStatement().execute(statement);
        }
        return connection;
    }

    static void writeConfig(Path tempFolder, String endpoint, String json) throws IOException {
        Files.createDirectories(tempFolder.resolve("config"));
        // Every single quote becomes a double quote, so no name, SQL text or password passed
        // through these helpers can contain a literal single quote.
        Files.writeString(tempFolder.resolve("config").resolve(endpoint + ".json"), json.replace('\'', '"'));
    }

    /**
     * The password is written as given, so callers pass it already Base64-encoded where the
     * database has one.
     */
    static String config(String driver, String connectionString, String password, String queries) {
        return "{'driverClassName': '" + driver + "', 'connectionString': '" + connectionString + "', 'username': 'sa', "
                + "'password': '" + password + "', 'queries': [" + queries + "]}";
    }

    static String query(String name, String sql) {
        return "{'name': '" + name + "', 'query': '" + sql + "'}";
    }

    /**
     * Runs the job as Main does and reads back the results file.
     */
    DBQueryResponse runJob(String endpoint) throws IOException {
        // The exit code is 0 even for runs that fail, since reportsTheFailuresOfTheWholeRun
        // expects 0 while the results file carries the error.
        int exitCode = new CommandLine(new JDBCConnector()).execute("-endpoint", endpoint, "-tempfolder", tempFolder.toString());
        assertEquals(0, exitCode);
        return DBQueryResponse.parseResponse(tempFolder.toString(), endpoint);
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void runsEveryQueryAndWritesTheResultsFile() throws Exception {
        database("job", "", "CREATE TABLE servers (name VARCHAR(20), cpu INT)",
                "INSERT INTO servers VALUES ('web', 40), ('db', 75), ('cache', 5)");
        writeConfig(tempFolder, "e1", config("org.h2.Driver", "jdbc:h2:mem:job", "",
                query("all", "SELECT name, cpu FROM servers ORDER BY cpu") + ","
                        + query("busy", "SELECT name FROM servers WHERE cpu > 30 ORDER BY name")));

        DBQueryResponse response = runJob("e1");

        assertFalse(response.isError(), response.getErrorMessage());
        assertEquals(2, response.getQueries().size());
        QueryResponse all = response.getQueries().get(0);
        assertEquals("all", all.getName());
        assertFalse(all.isError());
        assertEquals(3, all.getRows().size());
        Row first = all.getRows().get(0);
        // H2 reports the unquoted column name in upper case, while getColumnByName below finds it
        // by either case.
        assertEquals("NAME", first.getColumns().get(0).getName());
        assertEquals("cache", first.getColumnByName("name").getValue());
        assertEquals("5", first.getColumnByName("cpu").getValue());
        // ORDER BY cpu gives cache (5), web (40), db (75), so the third row holds 75; values come
        // back as text.
        assertEquals("75", all.getRows().get(2).getColumnByName("CPU").getValue());
        List<Row> busy = response.getQueries().get(1).getRows();
        assertEquals(2, busy.size());
        // Rows with cpu over 30 are web (40) and db (75); ORDER BY name puts db first.
        assertEquals("db", busy.get(0).getColumns().get(0).getValue());
        assertEquals("web", busy.get(1).getColumns().get(0).getValue());
        // The run also creates a log folder under the temp folder.
        assertTrue(Files.isDirectory(tempFolder.resolve("log")));
    }

    @Test
    void decodesTheBase64PasswordBeforeConnecting() throws Exception {
        database("secured", "s3cret pw", "CREATE TABLE t (label VARCHAR(10))", "INSERT INTO t VALUES ('ok')");
        // The database was created with the plain password, so this connection succeeds only if
        // the connector decodes the Base64 form from the config.
        writeConfig(tempFolder, "pw", config("org.h2.Driver", "jdbc:h2:mem:secured", base64("s3cret pw"),
                query("q", "SELECT label FROM t")));

        DBQueryResponse response = runJob("pw");

        assertFalse(response.isError(), response.getErrorMessage());
        assertEquals("ok", response.getQueries().get(0).getRows().get(0).getColumns().get(0).getValue());
    }

    @Test
    void reportsTheFailuresOfTheWholeRun() throws Exception {
        // No config file exists for this endpoint, yet the run still writes a results file that
        // carries the error.
        DBQueryResponse response = runJob("missing");
        assertTrue(response.isError());
        assertTrue(response.getErrorMessage().startsWith("Could not parse the config"), response.getErrorMessage());

        writeConfig(tempFolder, "driver", config("com.example.NoSuchDriver", "", "", query("q", "SELECT 1")));
        response = runJob("driver");
        assertTrue(response.isError());
        assertTrue(response.getErrorMessage().startsWith("Could not load the driver class"), response.getErrorMessage());
        // The run stops before any query, so no query results are recorded.
        assertTrue(response.getQueries().isEmpty());

        // A driver with no case of its own gets no connection string built, so the connection fails
        writeConfig(tempFolder, "connect", config("org.h2.Driver", "", "", query("q", "SELECT 1")));
        response = runJob("connect");
        assertTrue(response.isError());
        // The message names the driver class that was used.
        assertTrue(response.getErrorMessage().startsWith("Could not connect to the database using org.h2.Driver"), response.getErrorMessage());
    }

    @Test
    void aFailingQueryKeepsItsOwnErrorAndTheOthersStillRun() throws Exception {
        // The middle query names a table that does not exist, so only it should fail.
        database("partial", "", "CREATE TABLE t (label VARCHAR(10))", "INSERT INTO t VALUES ('x'), ('y')");
        writeConfig(tempFolder, "partial", config("org.h2.Driver", "jdbc:h2:mem:partial", "",
                query("before", "SELECT label FROM t") + "," + query("broken", "SELECT nothing FROM nowhere") + ","
                        + query("after", "SELECT MAX(label) FROM t")));

        DBQueryResponse response = runJob("partial");

        assertFalse(response.isError(), response.getErrorMessage());
        List<QueryResponse> queries = response.getQueries();
        assertEquals(3, queries.size());
        assertEquals(2, queries.get(0).getRows().size());
        assertTrue(queries.get(1).isError());
        assertTrue(queries.get(1).getErrorMessage().startsWith("Could not execute query 'broken'"), queries.get(1).getErrorMessage());
        assertTrue(queries.get(1).getRows().isEmpty());
        assertFalse(queries.get(2).isError(), queries.get(2).getErrorMessage());
        // MAX over 'x' and 'y' is 'y', showing that the query after the failed one still ran.
        assertEquals("y", queries.get(2).getRows().get(0).getColumns().get(0).getValue());
    }
}

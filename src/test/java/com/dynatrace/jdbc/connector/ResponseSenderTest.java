/*
 * Checks how ResponseSender turns query results into metric ingest lines and posts them, using an
 * OkHttp MockWebServer started fresh for each test. One test feeds the sender a real run of the
 * connector against H2; another builds results by hand to pin down the sending rules: which
 * columns are sent, what is skipped, how the ingest URL is built, and when no request is made. A
 * last test checks that a server with an untrusted certificate is refused before any request
 * arrives.
 */
package com.dynatrace.jdbc.connector;

import com.dynatrace.models.config.Config;
import com.dynatrace.models.config.QueryConfig;
import com.dynatrace.models.response.Column;
import com.dynatrace.models.response.DBQueryResponse;
import com.dynatrace.models.response.QueryResponse;
import com.dynatrace.models.response.Row;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ResponseSenderTest {
    @TempDir
    Path tempFolder;

    /**
     * Started before and shut down after each test, so queued responses and request counts never
     * carry over between tests.
     */
    MockWebServer server;

    @BeforeEach
    void startServer() throws IOException {
        server = new MockWebServer();
        server.start();
    }

    @AfterEach
    void stopServer() throws IOException {
        server.shutdown();
    }

    @Test
    void sendsEachValueColumnOfEachRowAsAMetricLine() throws Exception {
        JDBCConnectorTest.database("send", "", "CREATE TABLE load (host VARCHAR(20), cpu INT, mem DECIMAL(5,1))",
                "INSERT INTO load VALUES ('web 1', 40, 1.5), ('db,\"2', 75, 2.0)");
        JDBCConnectorTest.writeConfig(tempFolder, "send", "{'driverClassName': 'org.h2.Driver', "
                + "'connectionString': 'jdbc:h2:mem:send', 'username': 'sa', 'password': '', 'queries': [{'name': 'load', "
                + "'query': 'SELECT host, cpu, mem FROM load ORDER BY cpu', 'valueColumns': ['cpu', 'mem'], "
                + "'dimensionColumns': ['host'], 'extraDimensions': ['Data Center=eu']}]}");
        JDBCConnector connector = new JDBCConnector();
        // Sets the picocli fields directly and calls runQueries, which skips command-line parsing
        // but leaves the parsed config on connector.config for the sender.
        connector.endpoint = "send";
        connector.tempFolder = tempFolder.toString();
        DBQueryResponse response = connector.runQueries();
        assertFalse(response.isError(), response.getErrorMessage());
        // One queued answer for the one POST this test expects.
        server.enqueue(new MockResponse().setResponseCode(202).setBody("{\"linesOk\":4,\"linesInvalid\":0}"));

        // server.url("") ends in a slash, which is stripped so the sender can append
        // /api/v2/metrics/ingest itself, as the recorded path shows.
        new ResponseSender(server.url("").toString().replaceAll("/$", ""), "tok").sendResponse(connector.config, response);

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request, "nothing was sent");
        assertEquals("/api/v2/metrics/ingest", request.getPath());
        assertEquals("Api-Token tok", request.getHeader("Authorization"));
        // Each row yields one line per value column, in valueColumns order; dimension keys come
        // out sorted, 'Data Center' becomes data_center, the column and query name are added as
        // dimensions, integers print as 40.0, and the quote in db,"2 is escaped while the comma
        // stays inside the quoted value.
        assertEquals(String.join("\n",
                "custom.db.query,column=\"cpu\",data_center=\"eu\",host=\"web 1\",query_name=\"load\" 40.0",
                "custom.db.query,column=\"mem\",data_center=\"eu\",host=\"web 1\",query_name=\"load\" 1.5",
                "custom.db.query,column=\"cpu\",data_center=\"eu\",host=\"db,\\\"2\",query_name=\"load\" 75.0",
                "custom.db.query,column=\"mem\",data_center=\"eu\",host=\"db,\\\"2\",query_name=\"load\" 2.0"),
                request.getBody().readUtf8());
    }

    static Row row(String... namesAndValues) {
        Row row = new Row();
        // Takes name, value pairs, so the count must be even; indexes start at 1 as JDBC column
        // numbers do.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.addColumn(new Column(i / 2 + 1, namesAndValues[i], namesAndValues[i + 1]));
        }
        return row;
    }

    static QueryResponse queryResponse(String name, Row... rows) {
        QueryResponse queryResponse = new QueryResponse();
        queryResponse.setName(name);
        for (Row row : rows) {
            queryResponse.addRow(row);
        }
        return queryResponse;
    }

    static QueryConfig queryConfig(String name, String... valueColumns) {
        QueryConfig queryConfig = new QueryConfig();
        queryConfig.setName(name);
        // List.of gives an unmodifiable list, and an empty one when no value columns are given,
        // which the first and text queries rely on.
        queryConfig.setValueColumns(List.of(valueColumns));
        return queryConfig;
    }

    @Test
    void followsTheSendingRules() throws Exception {
        Config config = new Config();
        // The text config has no response in the first send; the second send below uses it.
        config.setQueries(List.of(queryConfig("first"), queryConfig("mixed", "v", "w"), queryConfig("text")));
        DBQueryResponse response = new DBQueryResponse(1L, false, null, new ArrayList<>(List.of(
                // Without valueColumns only the first column of the first row is sent
                queryResponse("first", row("n", "10", "m", "20"), row("n", "30", "m", "40")),
                // A value that is not a number is skipped
                queryResponse("mixed", row("v", "abc", "w", "2")))));
        // A single queued answer, because only one request is expected across both sends.
        server.enqueue(new MockResponse().setResponseCode(202));
        // A URL that already contains ingest is used as it is
        String ingestURL = server.url("/e/abc/api/v2/metrics/ingest").toString();

        new ResponseSender(ingestURL, "tok").sendResponse(config, response);

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request, "nothing was sent");
        assertEquals("/e/abc/api/v2/metrics/ingest", request.getPath());
        // From first only n=10 is sent; from mixed, abc is skipped and w's 2 is sent, with lines
        // joined by a newline and none trailing.
        assertEquals("custom.db.query,column=\"n\",query_name=\"first\" 10.0\n"
                + "custom.db.query,column=\"w\",query_name=\"mixed\" 2.0", request.getBody().readUtf8());

        // Nothing to send makes no request
        response.setQueries(List.of(queryResponse("text", row("n", "none"))));
        new ResponseSender(ingestURL, "tok").sendResponse(config, response);
        // The count stays at 1 because the text query's only candidate value, none, is not a
        // number.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    void refusesAServerWhoseCertificateIsNotTrusted() {
        // A certificate the JVM's default trust store does not hold, so the client's handshake has
        // to fail.
        HeldCertificate selfSigned = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(selfSigned).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setResponseCode(202));

        // sendMINTLines posts the given lines directly, and the handshake error reaches the caller
        // as an SSLHandshakeException.
        assertThrows(SSLHandshakeException.class,
                () -> new ResponseSender(server.url("").toString(), "tok").sendMINTLines(List.of("custom.db.query 1.0")));
        // No request is recorded, since the TLS handshake fails before any HTTP request is read.
        assertEquals(0, server.getRequestCount());
    }
}

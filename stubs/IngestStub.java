/*
 * Stand-in for the metric ingest API, for local runs only; it is not the real service.
 * Start it with: java stubs/IngestStub.java <port>
 * It takes POST /api/v2/metrics/ingest on 127.0.0.1, answers 401 without an
 * "Authorization: Api-Token ..." header, checks each line of the body against the line form
 * key[,dim=value|,dim="quoted value"]... number, prints each line it accepts, and answers 202 with
 * the counts, or 400 with the first invalid line.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class IngestStub {
    private static final String KEY = "[A-Za-z_][A-Za-z0-9_.:-]*";
    private static final String VALUE = "(\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s,=\"]+)";
    private static final String NUMBER = "-?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?";
    /**
     * Timestamps and gauge or count payloads fail here, though the real line protocol accepts
     * them.
     */
    private static final Pattern LINE = Pattern.compile(KEY + "(," + KEY + "=" + VALUE + ")* " + NUMBER);

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v2/metrics/ingest", IngestStub::ingest);
        server.start();
        System.out.println("Ingest stand-in listening on http://127.0.0.1:" + args[0]);
    }

    private static void ingest(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"only POST is accepted\"}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any token after the prefix passes, unlike the real API, which rejects unknown tokens
        // with 401.
        if (authorization == null || !authorization.startsWith("Api-Token ")) {
            answer(exchange, 401, "{\"error\":\"missing Authorization: Api-Token header\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int ok = 0;
        int invalid = 0;
        String firstInvalid = null;
        for (String line : body.split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            if (LINE.matcher(line).matches()) {
                ok++;
                System.out.println(line);
            } else {
                invalid++;
                if (firstInvalid == null) {
                    firstInvalid = line;
                }
            }
        }
        String counts = "\"linesOk\":" + ok + ",\"linesInvalid\":" + invalid;
        if (invalid > 0) {
            String message = firstInvalid.replace("\\", "\\\\").replace("\"", "\\\"");
            answer(exchange, 400, "{" + counts + ",\"error\":\"invalid line: " + message + "\"}");
        } else {
            answer(exchange, 202, "{" + counts + "}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

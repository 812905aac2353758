/*
 * STAND-IN for the notifications server that serves the welcome and pro-tips pages.
 *
 * Listens on loopback only. Answers
 *   GET /platforms/android/applications/{id}/notifications/{type}/device-types/phone
 * with Basic authorization, giving the notification set of that type from a JSON data file:
 *   {"welcome": {set}, "tips": {set}}, a set being
 *   {"modifiedDate": "2026-01-01T00:00:00Z", "notifications": [{"pageUrl": "...", "group": "any"}]}
 * The answer is {"result": {"notificationSet": {set}}}; 401 without the right authorization, 404 for
 * another path or a type the file lacks. The file is read on each request.
 *
 * Start: java -cp target/classes com.zenvavo.stubs.NotificationServer DATA_FILE PORT USER PASSWORD
 * (PORT 0 takes a free port), then point the app's setting "NotificationServerUrl" at the address
 * it prints.
 */
package com.zenvavo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NotificationServer {

    private static final Pattern PATH = Pattern.compile(
            "/platforms/android/applications/[^/]+/notifications/([^/]+)/device-types/phone");

    private final HttpServer _server;
    private final File _dataFile;
    private final String _authorization;

    public NotificationServer(int port, File dataFile, String userName, String password) throws IOException {
        _dataFile = dataFile;
        byte[] credentials = (userName + ":" + password).getBytes(StandardCharsets.UTF_8);
        _authorization = "Basic " + Base64.getEncoder().encodeToString(credentials);
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: NotificationServer DATA_FILE PORT USER PASSWORD");
            System.exit(2);
        }
        NotificationServer server = new NotificationServer(Integer.parseInt(args[1]), new File(args[0]), args[2], args[3]);
        server.start();
        System.out.println("Listening on " + server.getUrl());
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    /**
     * The address to give the app, e.g. http://127.0.0.1:8080.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
        String set = null;
        int status;

        if (!_authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"notifications\"");
            status = 401;
        } else if (!"GET".equals(exchange.getRequestMethod()) || !matcher.matches()) {
            status = 404;
        } else {
            String data = new String(Files.readAllBytes(_dataFile.toPath()), StandardCharsets.UTF_8);
            set = member(data, matcher.group(1));
            status = set == null ? 404 : 200;
        }

        String body = set == null ? "{}" : "{\"result\": {\"notificationSet\": " + set + "}}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The text of the value named name in the JSON object json, or null when it has none.
     */
    static String member(String json, String name) {
        int i = json.indexOf('{') + 1;
        while (i > 0 && i < json.length()) {
            char c = json.charAt(i);
            if (c == '}') {
                break;
            }
            if (c != '"') {
                ++i;
                continue;
            }
            int keyEnd = skipValue(json, i);
            String key = json.substring(i + 1, keyEnd - 1);
            int start = json.indexOf(':', keyEnd) + 1;
            while (Character.isWhitespace(json.charAt(start))) {
                ++start;
            }
            int end = skipValue(json, start);
            if (key.equals(name)) {
                return json.substring(start, end);
            }
            i = end;
        }
        return null;
    }

    /**
     * The index just after the JSON value that starts at index i.
     */
    private static int skipValue(String json, int i) {
        int depth = 0;
        boolean inString = false;
        for (; i < json.length(); ++i) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    ++i;
                } else if (c == '"') {
                    inString = false;
                    if (depth == 0) {
                        return i + 1;
                    }
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                ++depth;
            } else if (c == '}' || c == ']') {
                if (depth == 0) {
                    return i;
                }
                if (--depth == 0) {
                    return i + 1;
                }
            } else if (c == ',' && depth == 0) {
                return i;
            }
        }
        return i;
    }
}

// Small working replacement of the desktop server that receives the app's codes: a JDK HTTP server
// on a port and token given at start. POST /Scan and /Batch take the app's JSON; a wrong token gets
// 403 and JSON that can't be read 400; what arrives is printed, appended to a file and answered
// with a short HTML line made from it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class DesktopServer {
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;
    private final String token;
    private final File record;

    public DesktopServer(int port, String token, File record) throws IOException {
        this.token = token;
        this.record = record;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/Scan", this::handle);
        http.createContext("/Batch", this::handle);
        http.start();
    }

    /** The text of the configuration code that points the app at this server. */
    public String configuration() throws JSONException {
        JSONObject config = new JSONObject().put("C", "B2WS").put("U", "127.0.0.1")
                .put("P", http.getAddress().getPort()).put("T", token)
                .put("S", false).put("Q", false).put("B", "");
        return Base64.getEncoder().encodeToString(config.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            JSONObject message = new JSONObject(body);
            if (!token.equals(message.optString("token"))) {
                status = 403;
                answer = "Wrong token";
            } else {
                answer = message.has("batch")
                        ? "Received " + message.getString("batch").split("\r?\n").length + " saved codes"
                        : "Received " + message.getString("barcode") + " x" + message.getInt("qty");
                received.add(message);
                String line = exchange.getRequestURI().getPath() + " " + message;
                System.out.println(line);
                try (Writer out = new FileWriter(record, StandardCharsets.UTF_8, true)) {
                    out.write(line + "\n");
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = "Bad request: " + e.getMessage();
        }
        byte[] bytes = ("<p>" + answer.replace("&", "&amp;").replace("<", "&lt;") + "</p>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: port, token and, optionally, the file that records what arrives. */
    public static void main(String[] args) throws Exception {
        DesktopServer server = new DesktopServer(Integer.parseInt(args[0]), args[1],
                new File(args.length > 2 ? args[2] : "received.txt"));
        System.out.println("Configuration code text: " + server.configuration());
    }
}

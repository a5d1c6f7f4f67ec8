// Stand-in for the password-recovery server, which can't be had here: it takes the POSTed form fields
// email and newPassword, appends the mail it would send to an outbox file, and answers "true", or
// "false" when the email is missing. Start: java stubs/recovery/RecoveryServer.java [port] [outbox]
package recovery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class RecoveryServer {

    public static HttpServer start(int port, final File outbox) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = new HashMap<String, String>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
                String email = form.get("email");
                String answer = "false";
                if (email != null && !email.isEmpty()) {
                    String mail = "To: " + email + "\n" + form.get("newPassword") + "\n\n";
                    Files.write(outbox.toPath(), mail.getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    answer = "true";
                }
                byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File outbox = new File(args.length > 1 ? args[1] : "outbox.txt");
        start(port, outbox);
        System.out.println("Recovery server on http://127.0.0.1:" + port + "/, outbox " + outbox.getAbsolutePath());
    }
}

/*
 * Stand-in for the analytics log and config server, which can't be had here: a small HTTP server
 * on this machine's loopback address. It stores and prints each record batch POSTed to it and
 * answers every GET, a config request, with the JSON of the config file it is given.
 * Run: java stubs/server/LogServer.java PORT CONFIG_FILE BATCH_FILE
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogServer {

    /** The batches received, in order. */
    public final List<String> batches = new CopyOnWriteArrayList<>();

    public final HttpServer server;

    public LogServer(int port, Path config, Path batchFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            if ("POST".equals(exchange.getRequestMethod())) {
                String batch = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                batches.add(batch);
                System.out.println("server <- batch " + batch);
                if (batchFile != null) {
                    Files.writeString(batchFile, batch + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                answer = "OK".getBytes(StandardCharsets.UTF_8);
            } else {
                System.out.println("server <- config request " + exchange.getRequestURI());
                answer = config == null ? "{}".getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(config);
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        new LogServer(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("server listening on port " + args[0]);
    }
}

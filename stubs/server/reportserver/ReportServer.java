// Stand-in for the diagnostics report server, which can't be had here. A plain HTTP server on
// loopback that accepts the app's form POST, answers 200, prints each report and keeps it as a
// file in a folder, so a run can read what arrived.
//   java stubs/server/reportserver/ReportServer.java [port] [folder]
package reportserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ReportServer {

    public static HttpServer start(int port, final File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path takes this one handler, and any POST body is kept and answered with 200
        // without checking its fields.
        server.createContext("/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            File report = File.createTempFile("report-", ".txt", folder);
            Files.write(report.toPath(), body);
            System.out.println("Report received, kept in " + report);
            // The body is read as form-urlencoded text, and a body in another form is still kept
            // in its file.
            for (String field : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                System.out.println(URLDecoder.decode(pair[0], StandardCharsets.UTF_8) + ": "
                        + (pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : ""));
            }
            byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "target/reports");
        start(port, folder);
        System.out.println("Report server listening on http://localhost:" + port + "/, keeping reports in " + folder);
    }
}

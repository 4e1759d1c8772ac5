/*
 * Stand-in for the station's now-playing server (cast4.asurahosting.com), which cannot be
 * reached here. It serves GET /proxy/station/7.html over HTTPS on 127.0.0.1:443 as a
 * Shoutcast-style page whose last field is the title read, on each request, from the file
 * named on the command line. The JVM under test reaches it through stubs/hosts and trusts
 * stubs/station.p12 (see README).
 *
 *   java stubs/NowPlayingServer.java <title-file>     (from the project's root)
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NowPlayingServer {
    public static void main(String[] args) throws Exception {
        Path titleFile = Path.of(args[0]);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs", "station.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            byte[] body;
            if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/proxy/station/7.html")) {
                String title = Files.readString(titleFile, StandardCharsets.UTF_8).trim();
                body = ("<html><body>1,1,1,100,1,128," + title + "</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
            } else {
                body = "Not found".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(404, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("now-playing stand-in on https://127.0.0.1:443, title from " + titleFile);
    }
}

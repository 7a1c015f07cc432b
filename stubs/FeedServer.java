// Stand-in for the feed server vrapp.example, which can't be had here. It serves stubs/app_android.xml
// at /app_android.xml on 127.0.0.1, to plain and to proxy-form requests: the app's own URL stays, and the
// JVM's http.proxyHost/http.proxyPort point it here. Run from the project's top: java stubs/FeedServer.java [port]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FeedServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app_android.xml", exchange -> {
            byte[] feed = Files.readAllBytes(Paths.get("stubs", "app_android.xml"));
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, feed.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(feed);
            }
        });
        server.start();
        System.out.println("feed stub on 127.0.0.1:" + port);
    }
}

// Stand-in for the edge config server, which can't be had here: serves the site's signed domain
// manifest, PID and support URL from files in a data folder, over HTTPS on port 443.
// Run: java EdgeConfigServer.java <data folder> <PKCS12 key store> <store password>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EdgeConfigServer {
    private static final Pattern ROUTE =
            Pattern.compile("/v1/sites/([a-z][a-z0-9]{0,31})/(domain|pid|support)");

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory managers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> answer(exchange, data));
        server.start();
        System.out.println("edge config stub listening on https://127.0.0.1:443/");
    }

    /** Answers a GET of a known route with its file, anything else with 404. */
    private static void answer(HttpExchange exchange, Path data) throws java.io.IOException {
        Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
        Path file = route.matches() ? data.resolve(route.group(1)).resolve(route.group(2)) : null;
        if (!"GET".equals(exchange.getRequestMethod()) || file == null || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", route.group(2).equals("domain")
                ? "application/vnd.ocms.domain-manifest" : "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println("GET " + exchange.getRequestURI().getPath() + " 200");
    }
}

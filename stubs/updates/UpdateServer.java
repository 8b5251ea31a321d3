// Stand-in for the update server: java stubs/updates/UpdateServer.java PORT FOLDER
// GET /versioncheck.php?build=NAME&mobile=1 answers the newest NAME-CODE-VERSION.apk in FOLDER,
// GET /FILE answers that file's bytes.
package updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.equals("/versioncheck.php")) {
            Matcher build = Pattern.compile("(?:^|&)build=([^&]*)").matcher(query == null ? "" : query);
            Pattern apk = Pattern.compile(Pattern.quote(build.find() ? build.group(1) : "") + "-(\\d+)-(.+)\\.apk");
            Matcher best = null;
            String[] names = folder.list();
            for (String name : names == null ? new String[0] : names) {
                Matcher m = apk.matcher(name);
                if (m.matches() && (best == null || Long.parseLong(m.group(1)) > Long.parseLong(best.group(1)))) {
                    best = m;
                }
            }
            if (best == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            String json = "{\"mobile\":{\"versionstr\":\"" + best.group(2) + "\",\"versioncode\":" + best.group(1)
                    + ",\"downloadurl\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + best.group() + "\"}}";
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path.substring(1));
        if (path.indexOf('/', 1) < 0 && file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Update server on port " + args[0] + ", builds in " + args[1]);
    }
}

// Stand-in for the ddg-server (not in this repository): on POST /ddg?name=..&project=..&new=true|false
// it stores the body as STORE-DIR/<name>/v<N>/<project>.dot, N being the latest version of that name,
// or the next one for new=true or a new name. Start: java -cp <classes> ddg.server.DdgServer [PORT] [STORE-DIR]
package ddg.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DdgServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File store = new File(args.length > 1 ? args[1] : "ddg-store");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ddg", exchange -> answer(exchange, store));
        server.start();
        System.out.println("ddg-server stand-in listening on http://localhost:" + port + "/ddg, store: " + store);
    }

    private static void answer(HttpExchange exchange, File store) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for(String pair : null == raw ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String name = query.get("name"), project = query.get("project");
        int status = 400;
        String msg = "missing name or project";
        if(null != name && null != project) {
            File dir = new File(store, name);
            int version = 0;
            while(new File(dir, "v" + (version + 1)).isDirectory()) version++;
            if(0 == version || "true".equals(query.get("new"))) version++;
            Path file = new File(dir, "v" + version + "/" + project + ".dot").toPath();
            Files.createDirectories(file.getParent());
            Files.write(file, exchange.getRequestBody().readAllBytes());
            status = 200;
            msg = "stored " + name + "/" + project + " as version " + version;
        }
        byte[] body = msg.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Stand-in for the update server, which can't be had here: answers checks on loopback from the
 * releases <dir>/<group>/<app>/<versionName>.apk and serves them. Run: java stubs/UpdateServer.java <port> <dir>
 */
public class UpdateServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/", 4); // "", api|files, check|group, rest
            byte[] body = null;
            try {
                body = path[1].equals("files") ? Files.readAllBytes(new File(dir, path[2] + "/" + path[3]).toPath())
                        : check(exchange, path[3], new File(dir, path[3]));
            } catch (Exception e) {
                // no such release or path: 404
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static byte[] check(HttpExchange exchange, String groupApp, File appDir) throws Exception {
        String current = exchange.getRequestURI().getQuery().replaceAll(".*versionName=([^&]*).*", "$1"), newest = null;
        for (String name : appDir.list()) {
            String version = name.replaceAll("\\.apk$", "");
            if (name.endsWith(".apk") && (newest == null || compare(version, newest) > 0)) newest = version;
        }
        if (newest == null) return null;
        if (compare(newest, current) <= 0) return "{\"hasUpdate\":false}".getBytes();
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(appDir, newest + ".apk").toPath()));
        return String.format("{\"hasUpdate\":true,\"versionName\":\"%s\",\"url\":\"http://%s/files/%s/%s.apk\",\"md5\":\"%032x\"}",
                newest, exchange.getRequestHeaders().getFirst("Host"), groupApp, newest, new BigInteger(1, md5)).getBytes();
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0, d; i < Math.max(x.length, y.length); i++) {
            if ((d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0)) != 0) return d;
        }
        return 0;
    }
}

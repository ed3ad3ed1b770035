/*
 * STAND-IN for the advertising SDK's server, which is not part of this project: a small HTTP
 * server on this machine that answers each page the worker asks for (ClientStart, the offering,
 * media, update status, offline report, language file) with the body of the file of that page's
 * name from a folder, and keeps what it was sent.
 *
 * java -cp target/classes adserver.AdServer PORT FOLDER
 */
package adserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class AdServer implements HttpHandler {

    /**
     * What was sent, one entry a request: the path with its query, then the body after a blank
     * line when there was one
     */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final File folder;
    private final HttpServer server;

    public AdServer(int port, File folder) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this);
        this.server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        String body = new String(read(exchange.getRequestBody()), "UTF-8");
        String request = body.length() > 0 ? uri + "\n\n" + body : uri;
        received.add(request);
        System.out.println("adserver: " + exchange.getRequestMethod() + " " + request);
        String page = exchange.getRequestURI().getPath();
        page = page.substring(page.lastIndexOf('/') + 1);
        File answer = new File(folder, page);
        byte[] bytes = answer.isFile() ? read(new FileInputStream(answer)) : new byte[0];
        exchange.sendResponseHeaders(answer.isFile() ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        new AdServer(Integer.parseInt(args[0]), new File(args[1]));
    }
}

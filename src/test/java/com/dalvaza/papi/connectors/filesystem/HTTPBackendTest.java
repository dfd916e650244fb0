/*
 * Serves a file tree over HTTP from the JDK's built-in server so that the shared remote-backend
 * scan test can run the connector's HTTP backend against it. start binds loopback on a free port
 * and maps every path below /tree/ to a file of the tree. serve answers a directory with an HTML
 * index of links, a file with its bytes and a Last-Modified header, and anything else with 404.
 * stop must follow start, since server is only set there. A further test swaps the /tree/ context
 * for one behind basic authentication and adds a /refused/ context that answers 401.
 */
package com.dalvaza.papi.connectors.filesystem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.BasicAuthenticator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/** The HTTP backend against the JDK's HTTP server on loopback, serving the tree under /tree/ with listing pages. */
public class HTTPBackendTest extends RemoteBackendTestBase {
    /**
     * Set by start and read by stop and by the authentication test, which reuses it to replace
     * contexts.
     */
    HttpServer server;

    @Override
    protected String start(final File tree) throws Exception {
        // Port 0 lets the system pick a free port; start reads the chosen port back from
        // getAddress to build the returned root.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tree/", exchange -> serve(exchange, new File(tree,
            URLDecoder.decode(exchange.getRequestURI().getPath().substring("/tree/".length()), "UTF-8"))));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tree/";
    }

    static void serve(HttpExchange exchange, File file) throws IOException {
        byte[] body;
        if (file.isDirectory()) {
            // Every index starts with a parent link and then lists the sorted entries, with a
            // trailing slash on folders: a tree holding folders a and b gives the links ../, a/
            // and b/.
            StringBuilder page = new StringBuilder("<html><body><h1>Index</h1><ul><li><a href=\"../\">Parent</a></li>");
            String[] names = file.list();
            Arrays.sort(names);
            for (String name : names)
                page.append("<li><a href=\"").append(name).append(new File(file, name).isDirectory() ? "/" : "")
                    .append("\">").append(name).append("</a></li>");
            body = page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // Last-Modified uses the HTTP date form in GMT with English day and month names; a new
            // formatter is built per call, so no SimpleDateFormat is shared between exchanges.
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
        } else {
            // Length -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // With the JDK server a length of 0 means a chunked body of any length, so an empty file
        // goes out chunked rather than with Content-Length 0.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    protected void stop() {
        server.stop(0);
    }

    @Override
    protected void change(File tree, String path, String content) throws Exception {
        File file = new File(tree, path);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The Last-Modified header carries whole seconds only, so the modification time is pushed
        // two seconds ahead; the next scan then sees a newer date even when the write lands in the
        // same second as the old time.
        file.setLastModified(file.lastModified() + 2000);
    }

    @Override
    protected Map<String, String> failing() {
        // Nothing listens on port 1 of loopback, so the connection is refused, which checkError
        // expects.
        return settings("http://127.0.0.1:1/tree/");
    }

    @Override
    protected void checkError(Exception e) {
        assertTrue(String.valueOf(e), String.valueOf(e).contains("Connection refused"));
    }

    @Override
    protected boolean own(String meta) {
        // Metas under this prefix come only from the HTTP backend and are dropped before the
        // comparison with the local scan.
        return meta.startsWith("filesystem_connector_http_");
    }

    @Test
    public void credentialsAreSentAndAMissingOrRefusedPageIsNoContent() throws Exception {
        final File tree = tmp.newFolder("locked");
        Files.write(new File(tree, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        String root = start(tree);
        // Replaces the open context with one behind basic authentication that accepts only user
        // scan with password secret; unlike start, this context does not URL-decode the path.
        server.removeContext("/tree/");
        server.createContext("/tree/", exchange -> serve(exchange, new File(tree,
            exchange.getRequestURI().getPath().substring("/tree/".length())))).setAuthenticator(new BasicAuthenticator("papi") {
                @Override
                public boolean checkCredentials(String user, String password) {
                    return "scan".equals(user) && "secret".equals(password);
                }
            });
        // Answers 401 with an HTML page that holds a link, so a listing that parsed the page
        // anyway would yield an entry instead of an error.
        server.createContext("/refused/", exchange -> {
            byte[] page = "<html><body><a href=\"x.txt\">x</a></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(401, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        try {
            // With the right credentials the file is readable and a missing file reads as not
            // existing; a refused listing must throw IOException instead of giving a folder.
            assertTrue(new HTTPFileWrapper(root + "a.txt", false, "scan", "secret").canRead());
            assertFalse(new HTTPFileWrapper(root + "b.txt", false, "scan", "secret").exists());
            try {
                new HTTPFileWrapper(root.replace("/tree/", "/refused/"), true, "scan", "wrong").enumerateFiles();
                fail("a refused listing gave an empty folder");
            } catch (IOException expected) {
            }
        } finally {
            stop();
        }
    }
}

/* Stand-in for the platform's Push API server (the indexing server connectors push to is not available here). */
package com.dalvaza.cloudview.papiserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One received command: its parameters from the query string, and from a multipart or url-encoded
 * body, in the order they came; the raw body for the other content types.
 */
class Request {
    final HttpExchange exchange;
    final Map<String, List<byte[]>> params = new LinkedHashMap<String, List<byte[]>>();
    byte[] body;

    Request(HttpExchange exchange, boolean readBody) throws IOException {
        this.exchange = exchange;
        parseUrlEncoded(exchange.getRequestURI().getRawQuery());
        if (!readBody) return;
        body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().contains("multipart") && type.contains("boundary=")) {
            parseMultipart(boundary(type));
        } else if (type != null && type.toLowerCase().contains("x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String boundary(String type) {
        String b = type.substring(type.indexOf("boundary=") + "boundary=".length());
        int end = b.indexOf(';');
        if (end >= 0) b = b.substring(0, end);
        b = b.trim();
        if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) b = b.substring(1, b.length() - 1);
        return b;
    }

    private void add(String name, byte[] value) {
        List<byte[]> values = params.get(name);
        if (values == null) params.put(name, values = new ArrayList<byte[]>());
        values.add(value);
    }

    private void parseUrlEncoded(String query) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            add(name, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private void parseMultipart(String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlfDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int contentStart = headersEnd + headerEnd.length;
            int next = indexOf(body, crlfDelimiter, contentStart);
            if (next < 0) break;
            byte[] content = new byte[next - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                add(name, content);
            }
            pos = next + 2;
        }
    }

    String get(String name) {
        List<byte[]> values = params.get(name);
        return (values == null || values.isEmpty()) ? null : new String(values.get(0), StandardCharsets.UTF_8);
    }

    List<String> getAll(String name) {
        List<String> result = new ArrayList<String>();
        List<byte[]> values = params.get(name);
        if (values != null) {
            for (byte[] v : values) result.add(new String(v, StandardCharsets.UTF_8));
        }
        return result;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }
}

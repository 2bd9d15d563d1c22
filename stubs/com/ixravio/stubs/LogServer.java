package com.ixravio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the log server, which is not available here. It takes the multipart POST that
 * VolleyMultipartRequest sends to {@link #PATH}: the text parts deviceId, vendor and model, and the
 * zip as the part "file". The zip is stored under its file name in the storage directory, with the
 * text parts beside it in "file name.properties", and the answer is 200. A request that lacks a part
 * gets 400; any other path 404.
 */
public final class LogServer {

    public static final String PATH = "/logs/upload";

    private static final String[] TEXT_PARTS = {"deviceId", "vendor", "model"};
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final File storage;

    private LogServer(File storage) throws IOException {
        this.storage = storage;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free localhost port that stores what it receives in the given directory. */
    public static LogServer start(File storage) throws IOException {
        if (!storage.isDirectory() && !storage.mkdirs()) {
            throw new IOException("Cannot create " + storage);
        }
        return new LogServer(storage);
    }

    /** @return the upload address, which the app takes as its logging url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            int status;
            if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
                status = 404;
            } else {
                status = store(exchange.getRequestHeaders().getFirst("Content-Type"), body) ? 200 : 400;
            }
            byte[] answer = (status == 200 ? "stored" : "rejected").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
        } finally {
            exchange.close();
        }
    }

    /** Parses the multipart body and stores the upload; false when a part is missing. */
    private boolean store(String contentType, byte[] body) throws IOException {
        Matcher boundaryMatch = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (boundaryMatch == null || !boundaryMatch.find()) {
            return false;
        }
        // ISO-8859-1 keeps one char per byte, so offsets in the text are offsets in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundaryMatch.group(1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        int start = text.indexOf(delimiter);
        while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
            int headersStart = start + delimiter.length() + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                return false;
            }
            String headers = text.substring(headersStart, headersEnd);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                Matcher fileNameMatch = FILE_NAME.matcher(headers);
                if ("file".equals(name.group(1)) && fileNameMatch.find()) {
                    fileName = new File(fileNameMatch.group(1)).getName();
                    file = new byte[next - headersEnd - 4];
                    System.arraycopy(body, headersEnd + 4, file, 0, file.length);
                } else {
                    fields.put(name.group(1), text.substring(headersEnd + 4, next));
                }
            }
            start = next + 2;
        }
        for (String part : TEXT_PARTS) {
            if (!fields.containsKey(part)) {
                return false;
            }
        }
        if (file == null || fileName.isEmpty()) {
            return false;
        }
        Files.write(new File(storage, fileName).toPath(), file);
        Properties beside = new Properties();
        for (String part : TEXT_PARTS) {
            beside.setProperty(part, fields.get(part));
        }
        try (OutputStream out = Files.newOutputStream(new File(storage, fileName + ".properties").toPath())) {
            beside.store(out, "upload of " + fileName);
        }
        return true;
    }
}

// Stand-in for the app's remote API server (used by the tests and the start command; in-memory,
// on loopback): reads a call's body, URL-encoded form fields or multipart/form-data parts.
package com.prinoto.apiserver;

import com.prinoto.apiserver.ApiServer.ApiError;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

final class Body {
    static final class Part {
        final byte[] data;
        final String contentType;

        Part(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    private final Map<String, String> fields = new HashMap<>();
    private final Map<String, Part> parts = new HashMap<>();

    static Body read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);

        Body body = new Body();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && boundary.find())
            body.parseMultipart(new String(bytes.toByteArray(), ISO_8859_1), "--" + boundary.group(1));
        else
            body.parseForm(new String(bytes.toByteArray(), UTF_8));
        return body;
    }

    private void parseForm(String text) {
        try {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                fields.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            throw new ApiError(ApiServer.BAD_REQUEST, "Malformed form body");
        }
    }

    /** The text is the raw body read as ISO-8859-1, so every char is one byte of the original. */
    private void parseMultipart(String text, String delimiter) {
        int pos = text.indexOf(delimiter);
        while (pos >= 0 && !text.startsWith("--", pos + delimiter.length())) {
            int start = text.indexOf("\r\n", pos) + 2;
            int end = text.indexOf("\r\n" + delimiter, start);
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (start < 2 || end < 0 || headersEnd < 0 || headersEnd > end) break;
            addPart(text.substring(start, headersEnd), text.substring(headersEnd + 4, end).getBytes(ISO_8859_1));
            pos = end + 2;
        }
    }

    private void addPart(String headers, byte[] data) {
        String name = null, contentType = "application/octet-stream";
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-disposition:")) {
                Matcher m = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(line);
                if (m.find()) name = m.group(1);
            } else if (lower.startsWith("content-type:")) {
                contentType = line.substring("content-type:".length()).trim();
            }
        }
        if (name == null) return;
        parts.put(name, new Part(data, contentType));
        fields.put(name, new String(data, UTF_8));
    }

    /** The field's value, or null when it was not sent. */
    String field(String name) {
        return fields.get(name);
    }

    /** The field's value; APIErrorBadRequest when it is missing or blank. */
    String required(String name) {
        String value = fields.get(name);
        ApiServer.check(value != null && !value.trim().isEmpty(), ApiServer.BAD_REQUEST, "Missing field " + name);
        return value;
    }

    /** The field as an integer, or null when it was not sent or is empty. */
    Integer integer(String name) {
        String value = fields.get(name);
        return value == null || value.trim().isEmpty() ? null : toInt(value, name);
    }

    Part part(String name) {
        Part part = parts.get(name);
        ApiServer.check(part != null, ApiServer.BAD_REQUEST, "Missing file " + name);
        return part;
    }

    static int toInt(String value, String name) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(ApiServer.BAD_REQUEST, "Invalid " + name + ": " + value);
        }
    }
}

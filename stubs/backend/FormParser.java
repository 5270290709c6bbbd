/*
 * Request-body decoding for the stand-in server (see BackendServer): form-urlencoded fields
 * (UTF-8) and multipart/form-data (binary-safe; text fields plus file parts).
 */
package backend;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class FormParser {

    /** One multipart part; filename is null for a plain field. */
    static final class Part {
        final String name;
        final String filename;
        final String contentType;
        final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** Decoded request: text fields (first value wins) and every part that carried a file. */
    static final class Form {
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();

        Part file(String name) {
            for (Part p : files) {
                if (p.name.equals(name)) return p;
            }
            return null;
        }
    }

    private FormParser() {
    }

    /** Decodes query string and body according to the Content-Type header. */
    static Form parse(String query, String contentType, byte[] body) {
        Form form = new Form();
        if (query != null) decodeUrlEncoded(query, form.fields);
        String ct = contentType == null ? "" : contentType.trim();
        String lower = ct.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/")) {
            String boundary = headerParam(ct, "boundary");
            if (boundary == null || boundary.isEmpty()) {
                throw new IllegalArgumentException("multipart body without a boundary");
            }
            parseMultipart(body, boundary, form);
        } else if (body.length > 0) {
            decodeUrlEncoded(new String(body, StandardCharsets.UTF_8), form.fields);
        }
        return form;
    }

    static void decodeUrlEncoded(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                k = URLDecoder.decode(k, StandardCharsets.UTF_8);
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException bad) {
                // a malformed %-escape: keep the raw text
            }
            into.putIfAbsent(k, v);
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Form form) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int p = pos + delim.length;
            if (p + 1 < body.length && body[p] == '-' && body[p + 1] == '-') break; // closing delimiter
            // skip the rest of the delimiter line (transport padding, then CRLF or LF)
            while (p < body.length && body[p] != '\n') p++;
            p++;
            if (p >= body.length) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), p);
            int dataStart;
            if (headerEnd >= 0) {
                dataStart = headerEnd + 4;
            } else {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), p);
                if (headerEnd < 0) break;
                dataStart = headerEnd + 2;
            }
            int next = indexOf(body, delim, dataStart);
            if (next < 0) break;
            int dataEnd = next;
            if (dataEnd > dataStart && body[dataEnd - 1] == '\n') dataEnd--;
            if (dataEnd > dataStart && body[dataEnd - 1] == '\r') dataEnd--;
            // headers are ASCII except filenames, which clients send as UTF-8
            String headers = new String(body, p, headerEnd - p, StandardCharsets.UTF_8);
            addPart(headers, body, dataStart, dataEnd, form);
            pos = next;
        }
    }

    private static void addPart(String headers, byte[] body, int from, int to, Form form) {
        String disposition = null;
        String type = null;
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String h = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String v = line.substring(colon + 1).trim();
            if (h.equals("content-disposition")) disposition = v;
            else if (h.equals("content-type")) type = v;
        }
        if (disposition == null) return;
        String name = headerParam(disposition, "name");
        if (name == null) return;
        String filename = headerParam(disposition, "filename");
        byte[] data = java.util.Arrays.copyOfRange(body, from, to);
        if (filename != null) {
            form.files.add(new Part(name, filename, type, data));
        } else {
            Charset cs = StandardCharsets.UTF_8;
            String charset = type == null ? null : headerParam(type, "charset");
            if (charset != null) {
                try {
                    cs = Charset.forName(charset);
                } catch (RuntimeException ignored) {
                    // unknown charset: stay with UTF-8
                }
            }
            form.fields.putIfAbsent(name, new String(data, cs));
        }
    }

    /** Value of a ;-separated parameter (quoted or not) in a header value, or null. */
    static String headerParam(String header, String param) {
        int i = header.indexOf(';');
        while (i >= 0 && i < header.length()) {
            int j = i + 1;
            while (j < header.length() && header.charAt(j) == ' ') j++;
            int eq = header.indexOf('=', j);
            if (eq < 0) return null;
            String key = header.substring(j, eq).trim();
            int k = eq + 1;
            String value;
            if (k < header.length() && header.charAt(k) == '"') {
                StringBuilder sb = new StringBuilder();
                k++;
                while (k < header.length() && header.charAt(k) != '"') {
                    char c = header.charAt(k);
                    if (c == '\\' && k + 1 < header.length()) c = header.charAt(++k);
                    sb.append(c);
                    k++;
                }
                value = sb.toString();
                k++; // closing quote
                int semi = header.indexOf(';', k);
                i = semi < 0 ? header.length() : semi;
            } else {
                int semi = header.indexOf(';', k);
                value = header.substring(k, semi < 0 ? header.length() : semi).trim();
                i = semi < 0 ? header.length() : semi;
            }
            if (key.equalsIgnoreCase(param)) return value;
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

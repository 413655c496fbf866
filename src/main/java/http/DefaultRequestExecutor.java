/*
 * Sends GET and POST requests over HttpURLConnection and returns the response headers and decoded
 * body, throwing UnexpectedResponseStatusException for any status outside 200–299. post builds a
 * body, either a UTF-8 form or a raw "_data" payload with the other params moved into the query
 * string, and hands it to execute. execute resolves the URL, sets the headers and the Cookie,
 * writes the body, then collects the headers and reads the text. resolveUrl is static and also
 * used by RequestInterceptor, so both request paths redirect the site's origin the same way.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.norlavia.android.app.network.http.UnexpectedResponseStatusException;

/**
 * Request executor over HttpURLConnection with the app's default headers and one timeout for
 * connecting and reading. Session params are sent as one Cookie header.
 */
public class DefaultRequestExecutor implements RequestExecutor {

    /**
     * The site's own origin. When the system property {@code api.origin} is set (for example
     * "http://127.0.0.1:43210"), URLs on it go to that origin instead, with the same path and query.
     */
    public static final String SITE_ORIGIN = "https://www.classifieds.example";
    public static final String ORIGIN_PROPERTY = "api.origin";

    /**
     * Group 1 is the charset name after "charset=", optionally quoted, ending at whitespace, a
     * semicolon or a quote; for "text/html; charset=\"windows-1251\"" it is windows-1251.
     */
    public static final Pattern CHARSET_PATTERN = Pattern.compile("charset=\"?([^\\s;\"]+)", Pattern.CASE_INSENSITIVE);

    public final Map<String, String> defaultHeaders;
    /**
     * Used as both the connect and the read timeout and cast to int in execute, so it has to stay
     * within int range.
     */
    public final long timeoutMillis;

    public DefaultRequestExecutor(Map<String, String> defaultHeaders, long timeoutMillis) {
        this.defaultHeaders = defaultHeaders;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Points a URL of the site's origin at the origin in {@code api.origin}; any other URL, or any
     * URL while the property is unset, is returned as it is.
     */
    public static String resolveUrl(String url) {
        String origin = System.getProperty(ORIGIN_PROPERTY);
        if (origin == null || origin.isEmpty() || url == null || !url.startsWith(SITE_ORIGIN)) {
            return url;
        }
        String rest = url.substring(SITE_ORIGIN.length());
        // Only an empty rest, or one starting with '/', '?' or '#', is the same origin; a rest of
        // ":8080/x" or "x.org/" leaves the URL unchanged.
        if (!rest.isEmpty() && "/?#".indexOf(rest.charAt(0)) < 0) {
            // Another host that only starts with the same name
            return url;
        }
        return (origin.endsWith("/") ? origin.substring(0, origin.length() - 1) : origin) + rest;
    }

    @Override
    public Response get(String url, Map<String, String> sessionParams, Map<String, String> headers) throws IOException {
        return execute("GET", url, sessionParams, headers, null, null);
    }

    @Override
    public Response post(Map<String, String> params, String url, Map<String, String> sessionParams,
                         Map<String, String> headers) throws IOException {
        String contentType;
        byte[] body;
        // A raw body is encoded in the charset named in _type, or UTF-8 without one; a null _data
        // sends an empty body.
        if (params.containsKey("_data")) {
            String data = params.get("_data");
            String type = params.get("_type");
            contentType = type != null ? type : "application/octet-stream";
            body = (data != null ? data : "").getBytes(charsetOf(contentType));
            // Any other params go into the query string.
            StringBuilder query = new StringBuilder();
            // Copying into a TreeMap sorts params by name, so the same map always yields the same
            // query string and form.
            for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
                if (!"_data".equals(param.getKey()) && !"_type".equals(param.getKey())) {
                    appendParam(query, param.getKey(), param.getValue());
                }
            }
            if (query.length() > 0) {
                // The extra params are appended with '?' or '&', depending on whether the URL
                // already has a query.
                url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
            }
        } else {
            contentType = "application/x-www-form-urlencoded; charset=UTF-8";
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
                appendParam(form, param.getKey(), param.getValue());
            }
            // Encoded as UTF-8 to match the charset declared in contentType above.
            body = form.toString().getBytes("UTF-8");
        }
        return execute("POST", url, sessionParams, headers, contentType, body);
    }

    public static void appendParam(StringBuilder out, String name, String value) throws IOException {
        if (out.length() > 0) {
            out.append('&');
        }
        // URLEncoder turns spaces into '+', and a null value becomes empty, so ("q", null) appends
        // "q=".
        out.append(URLEncoder.encode(name, "UTF-8")).append('=')
                .append(URLEncoder.encode(value != null ? value : "", "UTF-8"));
    }

    /**
     * Session params are already URL-encoded by the caller; they are joined as "name=value" pairs
     * in name order. A null value sends no cookie.
     */
    public static String buildCookie(Map<String, String> sessionParams) {
        if (sessionParams == null) {
            return null;
        }
        StringBuilder cookie = new StringBuilder();
        // Pairs are joined in name order: {sid=abc, lang=en} gives "lang=en; sid=abc".
        for (Map.Entry<String, String> param : new TreeMap<>(sessionParams).entrySet()) {
            if (param.getValue() == null) {
                continue;
            }
            if (cookie.length() > 0) {
                cookie.append("; ");
            }
            cookie.append(param.getKey()).append('=').append(param.getValue());
        }
        // Null when every value was null or the map was empty, so execute then sets no Cookie
        // header.
        return cookie.length() > 0 ? cookie.toString() : null;
    }

    public final Response execute(String method, String url, Map<String, String> sessionParams,
                                  Map<String, String> headers, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout((int) timeoutMillis);
            connection.setReadTimeout((int) timeoutMillis);
            connection.setUseCaches(false);
            if (defaultHeaders != null) {
                for (Map.Entry<String, String> header : defaultHeaders.entrySet()) {
                    // setRequestProperty replaces earlier values, so a per-call header overrides a
                    // default of the same name, and buildCookie's Cookie overrides both.
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            String cookie = buildCookie(sessionParams);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Sets the Content-Length to the body size and streams without buffering; it has
                // to be called before getOutputStream.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            // Sends the request if it has not been sent yet and reads the status line.
            int code = connection.getResponseCode();
            // Case-insensitive keys merge names that differ only in case into one list, which
            // makes Response.headers lookups case-insensitive.
            Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line is listed under a null name.
                if (header.getKey() != null) {
                    List<String> values = responseHeaders.get(header.getKey());
                    if (values == null) {
                        responseHeaders.put(header.getKey(), values = new ArrayList<>());
                    }
                    values.addAll(header.getValue());
                }
            }

            boolean success = code >= 200 && code < 300;
            // getErrorStream can be null when an error has no body, hence the empty text in the
            // next line.
            InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : readText(in, charsetOf(connection.getContentType()));
            if (!success) {
                // The error body and headers go into the exception, so callers can still read
                // them.
                throw new UnexpectedResponseStatusException(code, responseHeaders, text);
            }
            return new Response(responseHeaders, text);
        } finally {
            // Runs on success and on every exception, including a failed status.
            connection.disconnect();
        }
    }

    public static Charset charsetOf(String contentType) {
        if (contentType != null) {
            Matcher matcher = CHARSET_PATTERN.matcher(contentType);
            if (matcher.find()) {
                try {
                    // An illegal or unsupported name throws a RuntimeException, which falls
                    // through to UTF-8.
                    return Charset.forName(matcher.group(1));
                } catch (RuntimeException ignore) {
                    // unknown charset: UTF-8 below
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    public static String readText(InputStream in, Charset charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding only after every byte is read keeps a multi-byte character that spans two
            // reads intact.
            return new String(out.toByteArray(), charset);
        } finally {
            in.close();
        }
    }
}

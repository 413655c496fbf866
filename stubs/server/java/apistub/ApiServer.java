/*
 * Stand-in for the site's API server, for the tests and the start launcher: it listens on loopback and computes its
 * answers from the data file it ships (apistub/data.json). Plain JDK HttpServer and org.json.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {

    /** One request as received. */
    public static final class Request {
        public final String method, path, query, body;
        public final Map<String, List<String>> headers;

        Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
            this.method = method; this.path = path; this.query = query; this.headers = headers; this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return String.join("; ", e.getValue());
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " " + headers + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** What a request carries, and the answer being built. */
    private static final class Call {
        final Request request;
        final Map<String, String> params = new HashMap<>();
        final List<String> setCookies = new ArrayList<>();

        Call(Request request) { this.request = request; }
    }

    private final HttpServer http;
    private final ExecutorService threads;
    private final JSONObject data;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Deque<Object[]>> failures = new HashMap<>();
    private final Map<String, String[]> sessions = new HashMap<>(); // ring -> {token, ring_session, login}
    private final Map<String, String> advertIds = new LinkedHashMap<>();
    private final Map<String, String> pushTokens = new LinkedHashMap<>();
    private final List<String> confirmedPushes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private ApiServer(JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apistub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(threads);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on a free loopback port with the shipped data file. */
    public static ApiServer start() {
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            return new ApiServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("apistub: cannot start", e);
        }
    }

    /** "http://127.0.0.1:PORT", the value for the system property api.origin. */
    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    /** Forgets what earlier runs left: requests, queued failures, sessions and registrations. */
    public synchronized void reset() {
        requests.clear();
        failures.clear();
        sessions.clear();
        advertIds.clear();
        pushTokens.clear();
        confirmedPushes.clear();
    }

    /** The next request to path answers status with body instead (queued: call again to fail more requests). */
    public synchronized void failNext(String path, int status, String body) {
        failures.computeIfAbsent(path, k -> new ArrayDeque<>()).add(new Object[]{status, body});
    }

    /** Advertising ids registered so far, id -> JSON body sent. */
    public synchronized Map<String, String> advertIds() {
        return new LinkedHashMap<>(advertIds);
    }

    /** Push tokens registered now, token -> "user:LOGIN" or "ring:RING" (the session that registered it). */
    public synchronized Map<String, String> pushTokens() {
        return new LinkedHashMap<>(pushTokens);
    }

    /** Push ids (b_id) confirmed so far. */
    public synchronized List<String> confirmedPushes() {
        return new ArrayList<>(confirmedPushes);
    }

    /**
     * Signs the user in as the site's sign-in form does: on the right password a new session's cookies
     * {ring, ring_session, boobs, login}, else null.
     */
    public synchronized Map<String, String> signIn(String login, String password) {
        JSONObject user = data.optJSONObject("user");
        if (login == null || !login.equals(user.optString("login")) || !user.optString("password").equals(password)) {
            return null;
        }
        String ring = newId(), token = newId(), ringSession = newId();
        sessions.put(ring, new String[]{token, ringSession, login});
        Map<String, String> cookies = new LinkedHashMap<>();
        cookies.put("ring", ring);
        cookies.put("ring_session", ringSession);
        cookies.put("boobs", token);
        cookies.put("login", login);
        return cookies;
    }

    private String newId() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 500;
        String type = "application/json; charset=utf-8", body;
        Call call = null;
        try {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), new LinkedHashMap<>(exchange.getRequestHeaders()),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            call = new Call(request);
            Object[] failure;
            synchronized (this) {
                requests.add(request);
                Deque<Object[]> queue = failures.get(request.path);
                failure = queue != null ? queue.poll() : null;
            }
            readParams(call);
            if (failure != null) {
                status = (Integer) failure[0];
                body = (String) failure[1];
            } else {
                Object answer = answer(call);
                status = 200;
                if (answer instanceof String) {
                    type = "text/plain; charset=utf-8";
                    body = (String) answer;
                } else {
                    body = answer.toString();
                }
            }
        } catch (Status e) {
            status = e.code;
            body = e.body;
        } catch (Exception e) {
            body = "{\"status\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        if (call != null && !call.params.containsKey("ring") && !call.params.containsKey("PHPSESSID")) {
            call.setCookies.add("ring=" + newId() + "; Path=/"); // a visitor without a session gets a guest ring
        }
        for (String cookie : call != null ? call.setCookies : List.<String>of()) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        if (status == 302) {
            exchange.getResponseHeaders().add("Location", body);
            body = "";
        }
        if (body.startsWith("<")) type = "text/html; charset=utf-8";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Session and form values: from the query, a form body, then the Cookie header (which wins). */
    private static void readParams(Call call) {
        Request r = call.request;
        split(r.query, "&", call.params);
        String contentType = r.header("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            split(r.body, "&", call.params);
        }
        split(r.header("Cookie"), ";", call.params);
    }

    private static void split(String s, String separator, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1).trim(), StandardCharsets.UTF_8));
            }
        }
    }

    /** An error answer. */
    private static final class Status extends RuntimeException {
        final int code;
        final String body;

        Status(int code, String body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private Object answer(Call call) throws JSONException {
        Request r = call.request;
        String path = r.path;
        if (path.startsWith("/api/1.0/suggest_city/")) {
            String[] parts = path.substring("/api/1.0/suggest_city/".length()).split("/");
            try {
                return nearestCity(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            } catch (RuntimeException e) {
                throw notFound();
            }
        }
        switch (path) {
            case "/api/1.0/mobile-app-config":
                return data.getJSONObject("config");
            case "/api/regions":
                return data.getJSONObject("geo");
            case "/dummy.txt":
                return "";
            case "/backend/search-suggest/v2/suggest.json":
                return suggest(call.params.getOrDefault("term", ""));
            case "/api/v1.0/register-mobile-app-advert-id":
                return registerAdvertId(call);
            case "/api/1.0/push/register":
            case "/api/1.0/push/unregister":
            case "/api/1.0/push/confirm":
                return push(call);
            case "/sign":
                return signIn(call);
            case "/api/signeduserinfo":
                return new JSONObject().put("success", true).put("data", userInfo(signedIn(call)));
            case "/api/1.0/get/unreadnotifications": {
                JSONObject user = signedIn(call);
                int notifications = 0;
                for (JSONObject n : list(user.getJSONArray("notifications"))) if (!n.getBoolean("read")) notifications++;
                return new JSONObject().put("unreadDialogs", unreadDialogs(user)).put("unreadNotifications", notifications);
            }
            case "/api/1.0/personal/bulletins/count":
                return count(ownListings(signedIn(call)), "status");
            case "/api/1.0/personal/deals/count":
                return count(signedIn(call).getJSONArray("deals"), "status");
            case "/api/1.0/personal/favorites/count":
                return count(signedIn(call).getJSONArray("favorites"), "kind");
            default:
                throw notFound();
        }
    }

    private static Status notFound() {
        return new Status(404, "{\"status\":\"error\",\"message\":\"not found\"}");
    }

    /** The user when the request carries a live session (ring or PHPSESSID, its token in boobs, and login), else 401. */
    private synchronized JSONObject signedIn(Call call) throws JSONException {
        String ring = call.params.getOrDefault("ring", call.params.get("PHPSESSID"));
        String[] session = ring != null ? sessions.get(ring) : null;
        if (session == null || !session[0].equals(call.params.get("boobs"))
                || (call.params.containsKey("login") && !session[2].equals(call.params.get("login")))) {
            throw new Status(401, "{\"success\":false,\"message\":\"authentication error\"}");
        }
        return data.getJSONObject("user");
    }

    /** The site's sign-in form: GET shows it; POST login and password sets the session cookies and redirects to return. */
    private Object signIn(Call call) throws JSONException {
        String form = "<html><body><form method=\"post\" action=\"/sign\"><input name=\"login\"><input name=\"password\" "
                + "type=\"password\"><input type=\"hidden\" name=\"return\" value=\"" + call.params.getOrDefault("return", "/personal")
                + "\"><button>Sign in</button></form>{error}</body></html>";
        if (!"POST".equals(call.request.method)) throw new Status(200, form.replace("{error}", ""));
        Map<String, String> cookies = signIn(call.params.get("login"), call.params.get("password"));
        if (cookies == null) throw new Status(401, form.replace("{error}", "<p>Wrong login or password</p>"));
        for (Map.Entry<String, String> c : cookies.entrySet()) call.setCookies.add(c.getKey() + "=" + c.getValue() + "; Path=/");
        call.params.put("ring", cookies.get("ring"));
        throw new Status(302, call.params.getOrDefault("return", "/personal"));
    }

    private JSONObject userInfo(JSONObject user) throws JSONException {
        JSONObject votes = user.getJSONObject("votes");
        int positive = votes.getInt("positive"), all = positive + votes.getInt("negative");
        JSONObject city = find(data.getJSONObject("geo"), user.getInt("cityId"), null);
        return new JSONObject().put("userId", user.getInt("userId")).put("login", user.getString("login"))
                .put("cityId", user.getInt("cityId")).put("regionId", city != null ? city.getInt("regionId") : 0)
                .put("rating", user.getInt("rating")).put("balance", user.getInt("balance"))
                .put("positiveVotesShare", all == 0 ? 0.0 : (double) positive / all)
                .put("attributes", new JSONObject().put("paymentsAccepted", user.getBoolean("paymentsAccepted")))
                .put("emails", user.getJSONArray("emails")).put("phones", user.getJSONArray("phones"))
                .put("bulletinCount", ownListings(user).length()).put("messageCount", unreadDialogs(user))
                .put("completion", ((city != null ? 1 : 0) + (user.getString("login").isEmpty() ? 0 : 1)
                        + (user.getJSONArray("emails").length() > 0 ? 1 : 0) + (user.getJSONArray("phones").length() > 0 ? 1 : 0)) / 4.0);
    }

    private JSONArray ownListings(JSONObject user) throws JSONException {
        JSONArray own = new JSONArray();
        for (JSONObject l : list(data.getJSONArray("listings"))) {
            if (user.getString("login").equals(l.getString("seller"))) own.put(l);
        }
        return own;
    }

    private static int unreadDialogs(JSONObject user) throws JSONException {
        int dialogs = 0;
        for (JSONObject d : list(user.getJSONArray("dialogs"))) if (d.getInt("unread") > 0) dialogs++;
        return dialogs;
    }

    /** The node with this id, with "regionId" set to its parent's id (a copy, without children). */
    private static JSONObject find(JSONObject node, int id, JSONObject parent) throws JSONException {
        if (node.getInt("id") == id) {
            JSONObject copy = new JSONObject(node.toString());
            copy.remove("children");
            return copy.put("regionId", parent != null ? parent.getInt("id") : 0);
        }
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject found = find(children.getJSONObject(i), id, node);
            if (found != null) return found;
        }
        return null;
    }

    /** The city nearest to the point (great-circle distance), with its region. */
    private JSONObject nearestCity(double lat, double lon) throws JSONException {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JSONObject region : list(data.getJSONObject("geo").getJSONArray("children"))) {
            for (JSONObject city : list(region.getJSONArray("children"))) {
                double p1 = Math.toRadians(lat), p2 = Math.toRadians(city.getDouble("lat"));
                double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2)
                        * Math.pow(Math.sin(Math.toRadians(city.getDouble("lon") - lon) / 2), 2);
                double distance = 2 * 6371 * Math.asin(Math.sqrt(a));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = find(data.getJSONObject("geo"), city.getInt("id"), null);
                }
            }
        }
        return best;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    /** "all" plus the number of items per value of field. */
    private static JSONObject count(JSONArray items, String field) throws JSONException {
        JSONObject counts = new JSONObject().put("all", items.length());
        for (JSONObject item : list(items)) {
            String key = item.getString(field);
            counts.put(key, counts.optInt(key) + 1);
        }
        return counts;
    }

    /** Listings whose title holds the term (case-insensitive), at most 10. */
    private JSONArray suggest(String term) throws JSONException {
        JSONArray out = new JSONArray();
        String t = term.trim().toLowerCase();
        for (JSONObject listing : list(data.getJSONArray("listings"))) {
            if (!t.isEmpty() && out.length() < 10 && listing.getString("title").toLowerCase().contains(t)) {
                out.put(new JSONObject().put("title", listing.getString("title")).put("subtitle", listing.getString("category"))
                        .put("url", "/view/" + listing.getInt("id")));
            }
        }
        return out;
    }

    /**
     * POST token, app_id, service, platform (+ push_id for confirm): register keeps the token under the session's user
     * (or its guest ring), unregister drops it, confirm records the push id.
     */
    private JSONObject push(Call call) throws JSONException {
        if (!"POST".equals(call.request.method)) throw new Status(405, "{\"message\":\"POST only\"}");
        String owner = call.params.containsKey("boobs") ? "user:" + signedIn(call).getString("login")
                : "ring:" + call.params.getOrDefault("ring", call.params.getOrDefault("PHPSESSID", ""));
        String token = call.params.get("token"), pushId = call.params.get("push_id");
        if (token == null || token.isEmpty() || call.request.path.endsWith("confirm") && pushId == null) {
            return new JSONObject().put("status", "error").put("message", "token and push_id required");
        }
        synchronized (this) {
            if (call.request.path.endsWith("/register")) pushTokens.put(token, owner);
            else if (call.request.path.endsWith("/unregister")) pushTokens.remove(token);
            else confirmedPushes.add(pushId);
        }
        return new JSONObject().put("status", "ok");
    }

    /** POST ?id=UUID with a JSON body {advertId, bundleId, platform}: ok when the body names the same id. */
    private synchronized JSONObject registerAdvertId(Call call) throws JSONException {
        if (!"POST".equals(call.request.method)) throw new Status(405, "{\"message\":\"POST only\"}");
        String id = call.params.get("id");
        try {
            JSONObject body = new JSONObject(call.request.body);
            if (id != null && id.equals(body.optString("advertId")) && "Android".equals(body.optString("platform"))) {
                advertIds.put(id, call.request.body);
                return new JSONObject().put("status", "ok");
            }
        } catch (JSONException ignore) {
        }
        return new JSONObject().put("status", "error").put("message", "bad advert id");
    }
}

/*
 * BackendServer: a stand-in for the app's server, for tests and local runs. It is a small working
 * server on the JDK's com.sun.net.httpserver (bound to 127.0.0.1) with its data in memory, seeded
 * from a JSON file the caller names; every answer is computed from that data and the request.
 * The contract is what the app sends and reads: its ApiClient, entities and screens.
 *
 * Routes (port P):
 *   POST /login                           form name, pwd                 (login URL)
 *   POST /webservice/MessageService.ashx  form type, userid, ...          (base URL = /webservice/)
 *   POST /webservice/AppService.ashx      form "content" = JSON; multipart for the upload (type 5,
 *                                         file part "headimg")
 *   GET  /files/<name>                    pictures named in the seed (beside the seed file) and
 *                                         uploaded images; replies carry http://127.0.0.1:P/files/<name>
 *
 * Seed format (JSON object; every list optional; ids are integers; money: balance in hundredths,
 * costs in integer yuan):
 *   "users":      [{"id", "name" (login), "password", "status": "normal" | "closed" | "notEnterprise"
 *                   (default normal), "displayName" (default name), "headImage" (file name),
 *                   "balance" (hundredths)}]
 *   "messages":   [{"id", "userid", "title", "content", "createdate" (date, optionally followed by
 *                   a time: "today-1 09:30"), "phone", "mobile", "source", "username",
 *                   "state": "0" unread | "1" read}]
 *   "productCategories": [{"id", "name"}]
 *   "products":   [{"id", "name", "categoryId", "pic" (file name)}]
 *   "industries": [{"id", "name"}]
 *   "sites":      [{"id", "name", "industryId", "dailyVolume", "cost" (yuan per publication),
 *                   "productCategories": [category ids served; absent or empty = all],
 *                   optional defaults for new publications: "displaytime" ("00:00-24:00"),
 *                   "displaynum" (dailyVolume), "issuetime" ("-1"),
 *                   "channels" ([{"id":"1","name":"PC"},{"id":"2","name":"Mobile"}])}]
 *   "ads":        [{"id", "userid", "title", "productId", "productName" (default: the product's
 *                   name), "remark", "pic", "secondPic", "isautoissue" (0/1), "issuedate", "pv",
 *                   "sites": [{"siteId", "issues" (publications so far, default 1), "displaytime",
 *                   "displaynum", "issuetime", "channels" (as for sites; defaults from the site)}]}]
 *   "costRecords": [{"id" (optional), "adId", "siteId", "cost" (yuan; default the site's cost),
 *                   "date"}]
 * Dates: absolute "yyyy-MM-dd", or relative to the machine's today: "today", "today-3" (3 days
 * ago), "today+1"; either may be followed by a time ("today-2 14:05"), kept as written.
 * A cost record's keyword (type 34) is its ad's title.
 *
 * Java API for tests: start(seed, port) (port 0 = any free port), baseUrl(), loginUrl(), stop(),
 * and the state accessors balance(userId), messageState(messageId), autoIssue(adId),
 * issues(adId, siteId).
 * Run: java -cp <gson.jar>:<classes> backend.BackendServer [seed.json] [port]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private volatile BackendStore store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final int port;

    private BackendServer(BackendStore store, HttpServer http, ExecutorService pool) {
        this.store = store;
        this.http = http;
        this.pool = pool;
        this.port = http.getAddress().getPort();
    }

    /** Loads the seed and serves it on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(File seed, int port) throws IOException {
        BackendStore store = BackendStore.load(seed);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        BackendServer server = new BackendServer(store, http, pool);
        store.setFilesBase(server.root() + "files/");
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    private String root() {
        return "http://127.0.0.1:" + port + "/";
    }

    public int port() {
        return port;
    }

    /** http://127.0.0.1:<port>/webservice/ */
    public String baseUrl() {
        return root() + "webservice/";
    }

    /** http://127.0.0.1:<port>/login */
    public String loginUrl() {
        return root() + "login";
    }

    /** Replaces all data with a new seed, keeping the address (tests reuse one server). */
    public void reseed(File seed) throws IOException {
        BackendStore next = BackendStore.load(seed);
        next.setFilesBase(root() + "files/");
        store = next;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The user's balance in hundredths, or null for an unknown user. */
    public Long balance(int userId) {
        return store.balance(userId);
    }

    /** "0" unread, "1" read, or null when the message does not exist (e.g. deleted). */
    public String messageState(int messageId) {
        return store.messageState(messageId);
    }

    /** The ad's auto-publish flag, or null for an unknown ad. */
    public Boolean autoIssue(int adId) {
        return store.autoIssue(adId);
    }

    /** Publications of the ad on the site, or -1 when the ad is not on it. */
    public int issues(int adId, int siteId) {
        return store.issues(adId, siteId);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String rawPath = ex.getRequestURI().getRawPath();
            if (rawPath.startsWith("/files/")) {
                // decode %-escapes only ('+' stays a plus in a path)
                String raw = rawPath.substring("/files/".length()).replace("+", "%2B");
                serveFile(ex, URLDecoder.decode(raw, StandardCharsets.UTF_8));
                return;
            }
            boolean login = path.equals("/login") || path.equals("/login/");
            boolean messages = path.equalsIgnoreCase("/webservice/MessageService.ashx");
            boolean app = path.equalsIgnoreCase("/webservice/AppService.ashx");
            if (!login && !messages && !app) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            FormParser.Form form;
            try {
                form = FormParser.parse(ex.getRequestURI().getRawQuery(),
                        ex.getRequestHeaders().getFirst("Content-Type"), body);
            } catch (IllegalArgumentException bad) {
                send(ex, 400, "text/plain; charset=utf-8", bad.getMessage().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> reply;
            if (login) reply = store.login(form.fields);
            else if (messages) reply = store.messageService(form.fields);
            else reply = store.appService(form.fields, form.file("headimg"));
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        BackendStore.Upload f = store.file(name);
        if (f == null) {
            send(ex, 404, "text/plain; charset=utf-8", "no such file".getBytes(StandardCharsets.UTF_8));
        } else if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Type", f.contentType);
            ex.sendResponseHeaders(200, -1);
        } else {
            send(ex, 200, f.contentType, f.data);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        File seed = new File(args.length > 0 ? args[0] : "stubs/backend/sample-seed.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        BackendServer server = start(seed, port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Backend stand-in serving " + seed.getPath());
        System.out.println("base URL:  " + server.baseUrl());
        System.out.println("login URL: " + server.loginUrl());
        Thread.currentThread().join();
    }
}

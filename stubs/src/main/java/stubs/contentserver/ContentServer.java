// Stand-in content server of the e-paper reader: a small working HTTP server in place of the P4P publishing
// platform the reader's code talks to (app data, pdf places, categories, adverts, products, bundles, files, the
// app-id registry, covers and issue zips). It listens on this machine only, for http and https on one port (a
// self-signed certificate made at start, see Tls), and answers every request from the data folder it was started
// with; what is not there is a 404.
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The reader's content server. Requests (base = {@code http://127.0.0.1:<port>}, which the reader's
 * {@code Consts} name as its platform base url) and the data they are answered from:
 * <pre>
 * GET /p4p/company/{cid}/{name}.json   company/{cid}/{name}.json, with ${base} and ${modified:file} filled in
 *                                      (app.json = the app data; categories, adverts, products, bundles)   [Digest]
 * GET /p4p/company/{cid}/{name}.zip    a zip whose one entry is company/{cid}/{name}.json as above; documents
 *                                      of pdf places without "size" get the size of their zip file        [Digest]
 * GET /p4p/appid/get | register | unregister | reset | resetflag
 *                                      the app-id registry, started from registry.json (see AppIdRegistry) [Digest]
 * GET /pdf/published/company/{cid}/pdfplace/{group}/files/{issue}/{file}
 *                                      company/{cid}/pdfplace/{group}/files/{issue}/{file}: issue zips
 *                                      ({issue}.zip, {issue}.preview.zip, page-N.zip); Range requests answered
 *                                      with 206; a preview zip to anyone, the others only where the free mode is on
 *                                      or the app id covers the issue (see mayFetch), else 204 to a secure
 *                                      download (UDID, APPID, SSOID), 403 to a request without ids          [Digest]
 * GET /pdf/published/company/{cid}/pdfplace/{group}/pages/{issue}/{image}   (covers)
 * GET /pdf/company/{cid}/pdfplace/{group}/pages/{issue}/{image}             (page thumbs)
 *                                      company/{cid}/pdfplace/{group}/pages/{issue}/{image}
 * GET /static/company/{cid}/{path}     company/{cid}/static/{path}: files, hello messages, templates, images
 * GET /p4plife/{appId}.config.json     p4plife/{appId}.config.json, with ${base} filled in: the tracker's config
 * POST /p4plife/events                 the tracker's events (form udid, application_id, ev = JSON array): kept in
 *                                      {@link #trackedEvents()}, answered {"status":"ok","received":n}
 * POST /tmgs/{cid}/..., /pitc/...       the search and topic server and the bookmarks' cloud store (SearchAndCloud)
 * GET  /share/{cid}/{code}             the page of a shared article of an html issue (SharedArticles)
 * </pre>
 * Every request is noted in {@link #requests()} as "METHOD path?query".
 * HEAD is answered like GET without a body. The Digest user, password and realm come from the data folder's
 * {@code server.properties} (digest.username, digest.password, digest.realm).
 */
public final class ContentServer {

    /** The port {@link #main} listens on when none is given. */
    public static final int DEFAULT_PORT = 8765;

    /** The sample data folder, a resource folder of this module. */
    public static final String SAMPLE_DATA_RESOURCE = "contentserver-data";

    private static ContentServer sServer;

    private final File mDataDir;
    private final HttpServer mHttp;
    private final ExecutorService mExecutor;
    private final DigestAuth mAuth;
    private final AppIdRegistry mRegistry;
    private final boolean mLog;
    private final Tls mTls;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> mTrackedEvents = new CopyOnWriteArrayList<>();
    /** The parts that answer further addresses, asked in turn before the addresses above. */
    private final Accounts mAccounts = new Accounts();
    private final PaymentsList mPayments = new PaymentsList(mAccounts);
    private final List<Part> mParts = List.of(new P4PAudioServer(), new PushServer(), mPayments,
            new SearchAndCloud(), new SharedArticles(), mAccounts, new HistoricalRestore());

    /** A part of the server that answers some addresses of its own. */
    interface Part {
        /** Answers the request and returns the status sent, or returns 0 (sending nothing) when the path is not its own. */
        int answer(ContentServer server, HttpExchange ex, String path) throws IOException;
    }

    private ContentServer(int port, File dataDir, boolean log) throws IOException {
        mDataDir = dataDir.getCanonicalFile();
        if (!mDataDir.isDirectory())
            throw new IOException("no data folder: " + dataDir);
        mLog = log;
        Properties props = new Properties();
        File propsFile = new File(mDataDir, "server.properties");
        if (propsFile.isFile()) {
            try (InputStream in = new FileInputStream(propsFile)) {
                props.load(in);
            }
        }
        mAuth = new DigestAuth(props.getProperty("digest.realm", "p4p"),
                props.getProperty("digest.username", "p4p"), props.getProperty("digest.password", "p4p"));
        mRegistry = new AppIdRegistry(new File(mDataDir, "registry.json"));
        // the HTTP server listens on a port of its own; the port the app is given is the Tls front, which hands it
        // both plain and TLS connections
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "contentserver");
            t.setDaemon(true);
            return t;
        });
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/", this::handle);
        mHttp.start();
        try {
            mTls = new Tls(port, mHttp.getAddress().getPort(), mExecutor);
        } catch (IOException | RuntimeException e) {
            mHttp.stop(0);
            mExecutor.shutdownNow();
            throw e;
        }
    }

    /* ===== static API ===== */

    /**
     * Starts the server (stopping one started before) on 127.0.0.1.
     *
     * @param port the port, 0 for any free one
     * @return the port it listens on
     */
    public static synchronized int start(int port, File dataDir) throws IOException {
        stop();
        sServer = new ContentServer(port, dataDir, Boolean.getBoolean("contentserver.log"));
        return sServer.port();
    }

    public static int start(int port, String dataDir) throws IOException {
        return start(port, new File(dataDir));
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.mTls.close();
            sServer.mHttp.stop(0);
            sServer.mExecutor.shutdownNow();
            sServer = null;
        }
    }

    public static synchronized boolean isRunning() {
        return sServer != null;
    }

    /** {@code http://127.0.0.1:<port>}, the base url of the running server (https on the same port). */
    public static synchronized String baseUrl() {
        if (sServer == null)
            throw new IllegalStateException("content server not started");
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + sServer.port();
    }

    /**
     * A PKCS12 trust store (password {@link Tls#PASSWORD}) holding the server's certificate, for clients such as the
     * JVM's default trust (javax.net.ssl.trustStore).
     */
    public static File trustStore() throws IOException {
        return Tls.trustStore();
    }

    /** The requests the running server got, "METHOD path?query" in order. */
    public static synchronized List<String> requests() {
        return sServer == null ? List.of() : sServer.mRequests;
    }

    /** The tracker events the running server got: each event's fields, with the sender's udid. */
    public static synchronized List<Map<String, String>> trackedEvents() {
        return sServer == null ? List.of() : sServer.mTrackedEvents;
    }

    private int port() {
        return mTls.port();
    }

    /**
     * The sample data folder of this module: the resource folder itself when it lies on disk, else (inside the
     * module's jar) a copy of it in a new temporary folder, removed when the JVM exits.
     */
    public static File sampleDataDir() throws IOException {
        URL url = ContentServer.class.getClassLoader().getResource(SAMPLE_DATA_RESOURCE + "/server.properties");
        if (url == null)
            throw new IOException("resource " + SAMPLE_DATA_RESOURCE + " not found");
        if ("file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI()).getParentFile();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        JarURLConnection c = (JarURLConnection) url.openConnection();
        c.setUseCaches(false);
        File out = Files.createTempDirectory("contentserver-data").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(out)));
        try (JarFile jar = c.getJarFile()) {
            String prefix = SAMPLE_DATA_RESOURCE + "/";
            for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                JarEntry e = en.nextElement();
                if (!e.getName().startsWith(prefix) || e.isDirectory())
                    continue;
                File f = new File(out, e.getName().substring(prefix.length()));
                if (!f.getCanonicalPath().startsWith(out.getCanonicalPath() + File.separator))
                    continue;
                f.getParentFile().mkdirs();
                try (InputStream in = jar.getInputStream(e)) {
                    Files.copy(in, f.toPath());
                }
                if (e.getTime() > 0)
                    f.setLastModified(e.getTime());
            }
        }
        return out;
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }

    /**
     * {@code ContentServer [port [dataDir]]}: port 0 takes any free port, default {@value #DEFAULT_PORT};
     * without a data folder the sample data is served. Prints the base url, then runs until killed.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = args.length > 1 ? new File(args[1]) : sampleDataDir();
        synchronized (ContentServer.class) {
            stop();
            sServer = new ContentServer(port, dir, true);
        }
        System.out.println("content server " + baseUrl() + " serving " + sServer.mDataDir);
        Thread.currentThread().join();
    }

    /* ===== requests ===== */

    private static final Pattern P_JSON = Pattern.compile("/p4p/company/(\\d+)/([A-Za-z0-9_-]+)\\.(json|zip)");
    private static final Pattern P_APPID = Pattern.compile("/p4p/appid/(get|register|unregister|reset|resetflag)");
    private static final Pattern P_FILES = Pattern.compile(
            "/pdf/published/company/(\\d+)/pdfplace/(\\d+)/files/(\\d+)/([A-Za-z0-9_.-]+)");
    private static final Pattern P_PAGES = Pattern.compile(
            "/pdf/(?:published/)?company/(\\d+)/pdfplace/(\\d+)/pages/(\\d+)/([A-Za-z0-9_.-]+)");
    private static final Pattern P_STATIC = Pattern.compile("/static/company/(\\d+)/([A-Za-z0-9_./-]+)");
    private static final Pattern P_P4PLIFE_CONFIG = Pattern.compile("/p4plife/([A-Za-z0-9_.-]+)\\.config\\.json");

    private void handle(HttpExchange ex) throws IOException {
        int code = 500;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            mRequests.add(method + " " + ex.getRequestURI());
            for (Part part : mParts) {
                code = part.answer(this, ex, path);
                if (code != 0)
                    return;
            }
            if (method.equals("POST") && path.equals("/p4plife/events")) {
                code = send(ex, 200, "application/json; charset=utf-8",
                        Json.write(trackerEvents(form(ex))).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!method.equals("GET") && !method.equals("HEAD")) {
                code = send(ex, 405, "text/plain", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher m;
            if ((m = P_JSON.matcher(path)).matches()) {
                if (!authorized(ex)) {
                    code = 401;
                    return;
                }
                File json = dataFile("company/" + m.group(1) + "/" + m.group(2) + ".json");
                if (json == null) {
                    code = notFound(ex);
                } else if (m.group(3).equals("json")) {
                    code = send(ex, 200, "application/json; charset=utf-8",
                            expand(json, ex).getBytes(StandardCharsets.UTF_8), json.lastModified());
                } else {
                    code = send(ex, 200, "application/zip", zipOf(json, ex, m.group(1)), json.lastModified());
                }
            } else if ((m = P_APPID.matcher(path)).matches()) {
                if (!authorized(ex)) {
                    code = 401;
                    return;
                }
                code = send(ex, 200, "application/json; charset=utf-8",
                        Json.write(appId(m.group(1), query(ex))).getBytes(StandardCharsets.UTF_8));
            } else if ((m = P_FILES.matcher(path)).matches()) {
                if (!authorized(ex)) {
                    code = 401;
                    return;
                }
                File f = dataFile("company/" + m.group(1) + "/pdfplace/" + m.group(2) + "/files/" + m.group(3) + "/" + m.group(4));
                Map<String, String> q = query(ex);
                if (f == null) {
                    code = notFound(ex);
                } else if (!m.group(4).endsWith(".preview.zip")
                        && !mayFetch(q, m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))) {
                    code = q.containsKey("UDID") || q.containsKey("APPID") ? 204 : 403;
                    ex.sendResponseHeaders(code, -1);
                } else {
                    code = sendFile(ex, f);
                }
            } else if ((m = P_PAGES.matcher(path)).matches()) {
                File f = dataFile("company/" + m.group(1) + "/pdfplace/" + m.group(2) + "/pages/" + m.group(3) + "/" + m.group(4));
                code = f == null ? notFound(ex) : sendFile(ex, f);
            } else if ((m = P_STATIC.matcher(path)).matches()) {
                File f = dataFile("company/" + m.group(1) + "/static/" + m.group(2));
                code = f == null ? notFound(ex) : sendFile(ex, f);
            } else if ((m = P_P4PLIFE_CONFIG.matcher(path)).matches()) {
                File json = dataFile("p4plife/" + m.group(1) + ".config.json");
                code = json == null ? notFound(ex) : send(ex, 200, "application/json; charset=utf-8",
                        expand(json, ex).getBytes(StandardCharsets.UTF_8), json.lastModified());
            } else {
                code = notFound(ex);
            }
        } catch (Throwable t) {
            if (mLog)
                t.printStackTrace();
            try {
                code = send(ex, 500, "text/plain", ("error: " + t + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignored) {
            }
        } finally {
            if (mLog)
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
            ex.close();
        }
    }

    /** Sends the 401 challenge and returns false when the request carries no valid Digest credentials. */
    boolean authorized(HttpExchange ex) throws IOException {
        DigestAuth.Result r = mAuth.check(ex);
        if (r == DigestAuth.Result.OK)
            return true;
        ex.getResponseHeaders().set("WWW-Authenticate", mAuth.challenge(r == DigestAuth.Result.STALE));
        send(ex, 401, "text/plain", ("authorization required (" + r + ")\n").getBytes(StandardCharsets.UTF_8));
        return false;
    }

    /**
     * Whether the request may fetch the files: the company's app data turns on the free mode (an app entry's
     * parameter aboFallback, a number of 1 or more), or the device (UDID) is registered to the app id (APPID) and the
     * registry's access names the group, a payment of the app id (registry, migration, coupon, trial) covers the
     * issue (an abo of the paper's other format too, as the app's html abo takes it: uniqueKey with or without
     * "_HTML"), an automatic login names the udid or app id, or a print login or print code of the udid or app id or
     * the account of its SSO id (SSOID), each while the server runs, subscribes to the group.
     */
    private boolean mayFetch(Map<String, String> q, String cid, int groupId, int docId) throws IOException {
        File appData = dataFile("company/" + cid + "/app.json");
        for (Map<String, Object> app : Accounts.list(appData == null ? null : Json.parse(Files.readString(appData.toPath())))) {
            Object free = app.get("parameters") instanceof Map ? ((Map<?, ?>) app.get("parameters")).get("aboFallback") : null;
            if (free != null && String.valueOf(free).matches("0*[1-9]\\d*(\\.\\d*)?"))
                return true;
        }
        String udid = q.get("UDID");
        String appId = q.get("APPID");
        if (mRegistry.hasAccess(udid, appId, groupId))
            return true;
        if (!mRegistry.isRegistered(udid, appId))
            return false;
        for (String name : new String[] {"pdfplaces.json", "historicalrestore.json"}) {
            File places = dataFile("company/" + cid + "/" + name);
            for (Map<String, Object> doc : documents(places, groupId)) {
                if (((Number) doc.get("id")).intValue() != docId)
                    continue;
                Map<?, ?> paper = (Map<?, ?>) doc.get("paper");
                List<Object> payments = mPayments.of(this, appId);
                if (HistoricalRestore.covered(payments, groupId, doc) || mAccounts.loginCovers(this, udid, appId,
                        q.get("SSOID"), paper.get("externalAboId"), String.valueOf(doc.get("releaseDate"))))
                    return true;
                for (Map<String, Object> g : Accounts.list(Json.parseObject(places).get("groups")))
                    if (paper.get("uniqueKey") != null && String.valueOf(((Map<?, ?>) g.getOrDefault("properties", Map.of()))
                            .get("uniqueKey")).replaceAll("_HTML$", "")
                            .equals(String.valueOf(paper.get("uniqueKey")).replaceAll("_HTML$", ""))
                            && HistoricalRestore.covered(payments, g.get("id"), doc))
                        return true;
            }
        }
        return false;
    }

    /** The documents of the group (a group or a sub group) in a pdf places file, each with its paper's (its top group's) properties. */
    static List<Map<String, Object>> documents(File places, int groupId) throws IOException {
        List<Map<String, Object>> docs = new ArrayList<>();
        for (Map<String, Object> top : Accounts.list(places == null ? null : Json.parseObject(places).get("groups"))) {
            List<Map<String, Object>> groups = Accounts.list(top.get("subGroups"));
            groups.add(top);
            for (Map<String, Object> g : groups)
                if (g.get("id") instanceof Number && ((Number) g.get("id")).intValue() == groupId)
                    for (Map<String, Object> doc : Accounts.list(g.get("documents"))) {
                        doc.put("paper", top.getOrDefault("properties", Map.of()));
                        docs.add(doc);
                    }
        }
        return docs;
    }

    /** The release day (yyyy-MM-dd) of the group's newest issue in the pdf places of the data's companies, or null. */
    String newestRelease(int groupId) throws IOException {
        String newest = null;
        File[] companies = new File(mDataDir, "company").listFiles();
        for (File c : companies == null ? new File[0] : companies)
            for (Map<String, Object> doc : documents(dataFile("company/" + c.getName() + "/pdfplaces.json"), groupId))
                if (newest == null || String.valueOf(doc.get("releaseDate")).compareTo(newest) > 0)
                    newest = String.valueOf(doc.get("releaseDate"));
        return newest == null ? null : newest.substring(0, Math.min(10, newest.length()));
    }

    private Map<String, Object> appId(String op, Map<String, String> q) {
        switch (op) {
            case "get": return mRegistry.getAppId(q.get("udid"), q.get("p4pssoId"), q.get("old_udid"));
            case "register": return mRegistry.register(q.get("udid"), q.get("appId"));
            case "unregister": return mRegistry.unregister(q.get("udid"), q.get("appId"));
            case "reset": return mRegistry.unregisterAllOthers(q.get("udid"), q.get("appId"));
            default: return mRegistry.setResetFlag(q.get("udid"));
        }
    }

    /**
     * The tracker's events post: each event of the JSON array {@code ev} is kept with the sender's udid and
     * application id; a post without a udid or with no array of events is an error.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> trackerEvents(Map<String, String> form) {
        Map<String, Object> answer = new HashMap<>();
        Object ev = form.get("ev") == null ? null : Json.parse(form.get("ev"));
        if (form.get("udid") == null || !(ev instanceof List)) {
            answer.put("status", "error");
            return answer;
        }
        for (Object e : (List<?>) ev) {
            Map<String, String> event = new HashMap<>();
            if (e instanceof Map)
                ((Map<String, Object>) e).forEach((k, v) -> event.put(k, String.valueOf(v)));
            event.put("udid", form.get("udid"));
            event.put("application_id", form.get("application_id"));
            mTrackedEvents.add(event);
        }
        answer.put("status", "ok");
        answer.put("received", ((List<?>) ev).size());
        return answer;
    }

    /** The fields of a form-encoded request body (the first value of each, decoded). */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        return params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The file under the data folder, or null when it is not there (or the path leaves the folder). */
    File dataFile(String rel) throws IOException {
        for (String seg : rel.split("/"))
            if (seg.isEmpty() || seg.equals("..") || seg.equals("."))
                return null;
        File f = new File(mDataDir, rel).getCanonicalFile();
        if (!f.getPath().startsWith(mDataDir.getPath() + File.separator) || !f.isFile())
            return null;
        return f;
    }

    /** The first value of each query parameter (decoded). */
    static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    /** The first value of each parameter of a query string or form body (decoded). */
    static Map<String, String> params(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null)
            return m;
        for (String pair : q.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.putIfAbsent(k, v);
        }
        return m;
    }

    /* ===== JSON data ===== */

    private static final Pattern P_PLACEHOLDER = Pattern.compile("\\$\\{(base|modified:([A-Za-z0-9_./-]+))\\}");

    /**
     * The JSON file's text with {@code ${base}} replaced by the base url the request was sent to and
     * {@code ${modified:file}} by the time the file (beside the JSON file) was last changed, as the reader's dates
     * are written: "yyyy-MM-dd HH:mm:ss" GMT.
     */
    String expand(File json, HttpExchange ex) throws IOException {
        String text = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null)
            host = mHttp.getAddress().getAddress().getHostAddress() + ":" + port();
        Matcher m = P_PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value;
            if (m.group(2) == null) {
                value = "http://" + host;
            } else {
                File f = new File(json.getParentFile(), m.group(2));
                if (m.group(2).contains("..") || !f.exists())
                    throw new IOException(json.getName() + ": no file " + m.group(2));
                value = gmt(f.lastModified());
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String gmt(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    /** A zip of the (expanded) JSON file; pdf places get the sizes of their documents' zips. */
    private byte[] zipOf(File json, HttpExchange ex, String companyId) throws IOException {
        String text = expand(json, ex);
        Object parsed = Json.parse(text);
        if (parsed instanceof Map && (((Map<?, ?>) parsed).containsKey("groups") || ((Map<?, ?>) parsed).containsKey("eolGroups"))) {
            Map<?, ?> places = (Map<?, ?>) parsed;
            fillSizes(places.get("groups"), companyId);
            fillSizes(places.get("eolGroups"), companyId);
            text = Json.write(parsed);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry e = new ZipEntry(json.getName());
            e.setTime(json.lastModified());
            zip.putNextEntry(e);
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private void fillSizes(Object groups, String companyId) throws IOException {
        if (!(groups instanceof List))
            return;
        for (Object g : (List<?>) groups) {
            if (!(g instanceof Map))
                continue;
            Map<String, Object> group = (Map<String, Object>) g;
            Object docs = group.get("documents");
            if (docs instanceof List) {
                for (Object d : (List<?>) docs) {
                    Map<String, Object> doc = (Map<String, Object>) d;
                    if (doc.containsKey("size") || !(doc.get("file") instanceof String))
                        continue;
                    File f = dataFile("company/" + companyId + "/pdfplace/" + group.get("id") + "/files/"
                            + doc.get("id") + "/" + doc.get("file"));
                    if (f != null)
                        doc.put("size", f.length());
                }
            }
            fillSizes(group.get("subGroups"), companyId);
        }
    }

    /* ===== answers ===== */

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    private static final Pattern P_RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** The file, whole or (for a "Range: bytes=a-b" request) the part asked for. */
    int sendFile(HttpExchange ex, File f) throws IOException {
        long len = f.length();
        long from = 0;
        long to = len - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = P_RANGE.matcher(range.trim());
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    from = Math.max(0, len - Long.parseLong(m.group(2)));
                } else {
                    from = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty())
                        to = Math.min(to, Long.parseLong(m.group(2)));
                }
                if (from >= len || from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    return send(ex, 416, "text/plain", new byte[0]);
                }
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            }
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
        ex.getResponseHeaders().set("Last-Modified", httpDate(f.lastModified()));
        long count = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(count));
            ex.sendResponseHeaders(code, -1);
            return code;
        }
        ex.sendResponseHeaders(code, count == 0 ? -1 : count);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[16384];
            while (count > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0)
                    break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
        return code;
    }

    int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        return send(ex, code, type, body, 0);
    }

    int send(HttpExchange ex, int code, String type, byte[] body, long lastModified) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (lastModified > 0)
            ex.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
            return code;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        return code;
    }

    int notFound(HttpExchange ex) throws IOException {
        return send(ex, 404, "text/plain", ("not found: " + ex.getRequestURI().getPath() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }
}

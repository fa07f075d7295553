// Stand-in content server of the e-paper reader: the search and topic-monitor server ("TMGS", the app data's
// GSBaseURL) and the cloud key-value and file store of the bookmarks ("PITC", the app data's PITCService and
// PITCContentUrl). Search runs over the article texts of the data folder; topics, unread marks, push
// subscriptions, values and files are kept per app id (or sso id) while the server runs.
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 * POST /tmgs/{cid}/search              form phrase (words, then optionally a JSON array of field parameters such as
 *                                      [{"field_name":"authors_ids","author_id":"101"}]), pageNum, numItemsPerPage
 *                                      and the filter (pdfPlacesIds, docType, dateStart, dateEnd, onlyBought +
 *                                      boughtDocumentsIds, onlyDownloaded + downloadedDocumentsIds): the articles
 *                                      of company/{cid}/search/articles.json (by issue id) holding every word, newest
 *                                      issue first, as {response:{numFound,start,docs}, highlighting, secondSearch}
 * POST /tmgs/{cid}/topicmonitor/list | add (phrase) | delete (folderId) | merge (appId into ssoId)
 *                                      the account's topics, answered as the folders array
 * POST /tmgs/{cid}/topicmonitor/get    the hits of the account's topics but those in deactivateFolders
 * POST /tmgs/{cid}/topicmonitor/suggestions   the sections and authors of the articles the account has no topic of
 * POST /tmgs/{cid}/count | count/reset (folderId: that topic, else all)   per topic the hits not yet marked seen,
 *                                      {data:[{folderId,count}]}; reset marks the topic's hits seen
 * POST /tmgs/{cid}/topicmonitor/newhits   {numFound: the unseen hits of all topics}
 * POST /tmgs/{cid}/bookmarks           form bookmarks = [{id, documentId, articleId, createdAt}]: their articles (a
 *                                      bookmark without article id: its issue's first), newest bookmark first, with
 *                                      bookmarkId, as search answers
 * POST /tmgs/{cid}/push/subscribe | push/unsubscribe   (phrase) the account's pushed topics
 * POST /pitc/kvstore?appId=&amp;ssoId=     form kv = [{k,v,d}]: stores the values sent (d: removes), answers
 *                                      {errorCode:"OK", kv:[{k,v}]} with all values of the account
 * POST /pitc/add | del ?appId=&amp;ssoId=  form name, modified, metadata, data (base64) | name: the account's files
 * GET  /pitc/merge?appId=&amp;ssoId=       the app id's values and files join the sso id's account
 * GET  /pitc/content/{md5}/index.json  {files:[{name,modified,metadata}]} of the account whose id + pitc.salt
 *                                      (server.properties) has that md5; 404 when it has no files
 * GET  /pitc/content/{md5}/{name}      a file of that account
 * </pre>
 * The account is the request's ssoId when it has one, else its appId.
 */
final class SearchAndCloud implements ContentServer.Part {

    private static final Pattern P_TMGS = Pattern.compile("/tmgs/(\\d+)/([a-z/]+)");
    private static final Pattern P_CONTENT = Pattern.compile("/pitc/content/([0-9a-f]{32})/([A-Za-z0-9_.-]+)");

    private final AtomicInteger mNextFolderId = new AtomicInteger(1);
    /** topics of each account: folder id -> phrase, in the order added */
    private final Map<String, Map<String, String>> mTopics = new HashMap<>();
    /** per account and folder id the article ids marked seen */
    private final Map<String, Set<String>> mSeen = new HashMap<>();
    private final Map<String, Set<String>> mPushed = new HashMap<>();
    private final Map<String, Map<String, String>> mValues = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> mFiles = new HashMap<>();

    @Override
    public int answer(ContentServer server, HttpExchange ex, String path) throws IOException {
        Matcher m;
        if ((m = P_TMGS.matcher(path)).matches())
            return json(server, ex, tmgs(server, m.group(1), m.group(2), ContentServer.form(ex)));
        if ((m = P_CONTENT.matcher(path)).matches())
            return content(server, ex, m.group(1), m.group(2));
        if (path.startsWith("/pitc/"))
            return json(server, ex, pitc(path.substring(6), ContentServer.query(ex), ContentServer.form(ex)));
        return 0;
    }

    private static int json(ContentServer server, HttpExchange ex, Object answer) throws IOException {
        if (answer == null)
            return server.notFound(ex);
        return server.send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static String account(Map<String, String> params) {
        String sso = params.get("ssoId");
        return sso != null && !sso.isEmpty() ? sso : params.get("appId");
    }

    /* ===== search and topics ===== */

    private synchronized Object tmgs(ContentServer server, String cid, String op, Map<String, String> form) throws IOException {
        String account = account(form);
        Map<String, String> topics = mTopics.computeIfAbsent(account, k -> new LinkedHashMap<>());
        List<Map<String, Object>> articles = articles(server, cid);
        switch (op) {
            case "search":
                return page(hits(articles, form.get("phrase"), form), form);
            case "topicmonitor/get": {
                Set<String> off = new HashSet<>(List.of(form.getOrDefault("deactivateFolders", "").split(",")));
                List<Map<String, Object>> hits = new ArrayList<>();
                for (Map.Entry<String, String> t : topics.entrySet())
                    if (!off.contains(t.getKey()))
                        for (Map<String, Object> a : hits(articles, t.getValue(), form))
                            if (!hits.contains(a))
                                hits.add(a);
                return page(hits, form);
            }
            case "topicmonitor/add": {
                String phrase = form.get("phrase");
                if (phrase != null && !phrase.trim().isEmpty()
                        && topics.values().stream().noneMatch(p -> p.equalsIgnoreCase(phrase.trim())))
                    topics.put(Integer.toString(mNextFolderId.getAndIncrement()), phrase.trim());
                return folders(topics);
            }
            case "topicmonitor/delete":
                topics.remove(form.get("folderId"));
                mSeen.remove(account + "/" + form.get("folderId"));
                return folders(topics);
            case "topicmonitor/merge":
                if (form.get("ssoId") != null && form.get("appId") != null && !form.get("ssoId").equals(form.get("appId"))) {
                    Map<String, String> fromApp = mTopics.getOrDefault(form.get("appId"), Map.of());
                    for (Map.Entry<String, String> t : fromApp.entrySet())
                        if (topics.values().stream().noneMatch(p -> p.equalsIgnoreCase(t.getValue())))
                            topics.put(t.getKey(), t.getValue());
                }
                return folders(topics);
            case "topicmonitor/list":
                return folders(topics);
            case "topicmonitor/suggestions":
                return suggestions(articles, topics);
            case "count/reset":
                for (Map.Entry<String, String> t : topics.entrySet())
                    if (form.get("folderId") == null || form.get("folderId").equals(t.getKey()))
                        for (Map<String, Object> a : hits(articles, t.getValue(), form))
                            mSeen.computeIfAbsent(account + "/" + t.getKey(), k -> new HashSet<>()).add((String) a.get("id"));
                // fall through: the counts after the reset
            case "count": {
                List<Object> data = new ArrayList<>();
                for (Map.Entry<String, String> t : topics.entrySet())
                    data.add(Json.obj("folderId", t.getKey(), "count", unseen(account, t.getKey(), hits(articles, t.getValue(), form))));
                return Json.obj("data", data);
            }
            case "topicmonitor/newhits": {
                int n = 0;
                for (Map.Entry<String, String> t : topics.entrySet())
                    n += unseen(account, t.getKey(), hits(articles, t.getValue(), form));
                return Json.obj("numFound", n);
            }
            case "bookmarks":
                return bookmarks(articles, form);
            case "push/subscribe":
            case "push/unsubscribe": {
                Set<String> pushed = mPushed.computeIfAbsent(account, k -> new HashSet<>());
                if (op.endsWith("/subscribe"))
                    pushed.add(form.get("phrase"));
                else
                    pushed.remove(form.get("phrase"));
                return Json.obj("status", "ok", "phrases", new ArrayList<>(pushed));
            }
            default:
                return null;
        }
    }

    private int unseen(String account, String folderId, List<Map<String, Object>> hits) {
        Set<String> seen = mSeen.getOrDefault(account + "/" + folderId, Set.of());
        int n = 0;
        for (Map<String, Object> a : hits)
            if (!seen.contains(a.get("id")))
                n++;
        return n;
    }

    private static List<Object> folders(Map<String, String> topics) {
        List<Object> out = new ArrayList<>();
        topics.forEach((id, phrase) -> out.add(Json.obj("folderId", id, "phrase", phrase, "active", true)));
        return out;
    }

    /** The sections and the authors (as author topics) of the articles, but those the account has a topic of. */
    private static List<Object> suggestions(List<Map<String, Object>> articles, Map<String, String> topics) {
        Map<String, String> phrases = new LinkedHashMap<>();
        for (Map<String, Object> a : articles) {
            phrases.putIfAbsent(((String) a.get("section")).toLowerCase(Locale.ROOT), (String) a.get("section"));
            String author = (String) a.get("author");
            phrases.putIfAbsent("author:" + a.get("authorId"), author + " " + Json.write(List.of(Json.obj(
                    "field_name", "authors_ids", "phrase", author, "search_type", "equals", "author_id", a.get("authorId")))));
        }
        List<Object> out = new ArrayList<>();
        int n = 0;
        for (String phrase : phrases.values()) {
            n++;
            if (topics.values().stream().noneMatch(p -> p.equalsIgnoreCase(phrase)))
                out.add(Json.obj("folderId", "s" + n, "phrase", phrase, "active", true));
        }
        return out;
    }

    /**
     * The articles of the data folder, newest issue first, each with its issue's document_id, pdf_place_id,
     * release date and file type from pdfplaces.json.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> articles(ContentServer server, String cid) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        java.io.File texts = server.dataFile("company/" + cid + "/search/articles.json");
        java.io.File places = server.dataFile("company/" + cid + "/pdfplaces.json");
        if (texts == null || places == null)
            return out;
        Map<String, Object> byIssue = Json.parseObject(texts);
        List<Map<String, Object>> issues = new ArrayList<>();
        Map<String, Object> p = Json.parseObject(places);
        issues(p.get("groups"), issues);
        issues(p.get("eolGroups"), issues);
        issues.sort((a, b) -> ((String) b.get("releaseDate")).compareTo((String) a.get("releaseDate")));
        for (Map<String, Object> issue : issues) {
            Object list = byIssue.get(String.valueOf(issue.get("id")));
            if (!(list instanceof List))
                continue;
            for (Object o : (List<?>) list) {
                Map<String, Object> a = new LinkedHashMap<>((Map<String, Object>) o);
                a.put("document_id", issue.get("id"));
                a.put("pdf_place_id", issue.get("groupId"));
                a.put("releaseDate", issue.get("releaseDate"));
                a.put("filetype", issue.get("filetype"));
                out.add(a);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void issues(Object groups, List<Map<String, Object>> out) {
        if (!(groups instanceof List))
            return;
        for (Object g : (List<?>) groups) {
            Map<String, Object> group = (Map<String, Object>) g;
            if (group.get("documents") instanceof List)
                for (Object d : (List<?>) group.get("documents")) {
                    Map<String, Object> doc = new HashMap<>((Map<String, Object>) d);
                    doc.put("id", ((Number) doc.get("id")).intValue());
                    doc.put("groupId", ((Number) group.get("id")).intValue());
                    out.add(doc);
                }
            issues(group.get("subGroups"), out);
        }
    }

    /**
     * The articles that hold every word of the phrase (and match its field parameters) and pass the request's
     * filter.
     */
    static List<Map<String, Object>> hits(List<Map<String, Object>> articles, String phrase, Map<String, String> filter) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (phrase == null)
            return out;
        String words = phrase;
        List<?> params = List.of();
        int bracket = phrase.indexOf('[');
        if (bracket >= 0 && phrase.trim().endsWith("]")) {
            try {
                params = (List<?>) Json.parse(phrase.substring(bracket).trim());
                words = phrase.substring(0, bracket);
            } catch (RuntimeException notParameters) {
                params = List.of();
            }
        }
        for (Map<String, Object> a : articles) {
            if (!passes(a, filter))
                continue;
            boolean match = true;
            if (params.isEmpty()) {
                String text = (a.get("title") + " " + a.get("subtitle") + " " + a.get("body") + " " + a.get("author")
                        + " " + a.get("section")).toLowerCase(Locale.ROOT);
                for (String w : words.toLowerCase(Locale.ROOT).split("\\s+"))
                    match &= text.contains(w);
            }
            for (Object o : params) {
                Map<?, ?> param = (Map<?, ?>) o;
                String field = "authors_ids".equals(param.get("field_name")) ? "authorId" : String.valueOf(param.get("field_name"));
                Object want = param.get("author_id") != null ? param.get("author_id") : param.get("phrase");
                match &= String.valueOf(a.get(field)).equalsIgnoreCase(String.valueOf(want));
            }
            if (match)
                out.add(a);
        }
        return out;
    }

    /** The filter of a request: groups, content type, dates (yyyy-MM-dd, inclusive), bought and downloaded issues. */
    static boolean passes(Map<String, Object> a, Map<String, String> f) {
        String issue = String.valueOf(a.get("document_id"));
        String day = ((String) a.get("releaseDate")).substring(0, 10);
        String groups = f.get("pdfPlacesIds");
        if (groups != null && !groups.isEmpty() && !List.of(groups.split(",")).contains(String.valueOf(a.get("pdf_place_id"))))
            return false;
        if (f.get("docType") != null && !f.get("docType").equalsIgnoreCase(String.valueOf(a.get("filetype"))))
            return false;
        if (f.get("dateStart") != null && day.compareTo(f.get("dateStart")) < 0)
            return false;
        if (f.get("dateEnd") != null && day.compareTo(f.get("dateEnd")) > 0)
            return false;
        if ("true".equals(f.get("onlyBought")) && !List.of(f.getOrDefault("boughtDocumentsIds", "").split(",")).contains(issue))
            return false;
        return !"true".equals(f.get("onlyDownloaded"))
                || List.of(f.getOrDefault("downloadedDocumentsIds", "").split(",")).contains(issue);
    }

    /** One page (pageNum from 1, numItemsPerPage) of the hits as the search answers them. */
    private static Map<String, Object> page(List<Map<String, Object>> hits, Map<String, String> form) {
        int size = Math.max(1, parseInt(form.get("numItemsPerPage"), 20));
        int start = Math.max(0, parseInt(form.get("pageNum"), 1) - 1) * size;
        List<Map<String, Object>> page = start >= hits.size() ? List.of() : hits.subList(start, Math.min(hits.size(), start + size));
        return answer(page, hits.size(), start, form.get("phrase"), null);
    }

    private static Map<String, Object> answer(List<Map<String, Object>> page, int found, int start, String phrase,
                                              Map<Map<String, Object>, String> bookmarkIds) {
        List<Object> docs = new ArrayList<>();
        Map<String, Object> highlighting = new LinkedHashMap<>();
        for (Map<String, Object> a : page) {
            String gsId = (String) a.get("id") + (bookmarkIds == null ? "" : "-b" + bookmarkIds.get(a));
            Map<String, Object> doc = Json.obj("id", gsId, "document_id", a.get("document_id"),
                    "pdf_place_id", a.get("pdf_place_id"), "release_date", ((String) a.get("releaseDate")).replace(' ', 'T') + "Z",
                    "article_id", a.get("id"), "section_id", a.get("section"), "page", a.get("page"),
                    "title", a.get("title"), "author", a.get("author"), "category", a.get("section"));
            if (bookmarkIds != null)
                doc.put("bookmarkId", bookmarkIds.get(a));
            docs.add(doc);
            highlighting.put(gsId, Json.obj("title_highlight", List.of(mark((String) a.get("title"), phrase)),
                    "subtitle_highlight", List.of(mark((String) a.get("subtitle"), phrase)),
                    "body_highlight", List.of(mark((String) a.get("body"), phrase))));
        }
        return Json.obj("responseHeader", Json.obj("status", 0),
                "response", Json.obj("numFound", found, "start", start, "docs", docs),
                "highlighting", highlighting, "secondSearch", false);
    }

    /** The text with the words of the phrase in bold. */
    private static String mark(String text, String phrase) {
        if (text == null || phrase == null || phrase.contains("["))
            return text == null ? "" : text;
        for (String w : phrase.trim().split("\\s+"))
            if (!w.isEmpty())
                text = text.replaceAll("(?i)(" + Pattern.quote(w) + ")", "<b>$1</b>");
        return text;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static double createdAt(Object bookmark) {
        Object t = ((Map<?, ?>) bookmark).get("createdAt");
        return t instanceof Number ? ((Number) t).doubleValue() : 0;
    }

    /** The bookmarked articles (a bookmark without article: its issue's first article), newest bookmark first. */
    private static Map<String, Object> bookmarks(List<Map<String, Object>> articles, Map<String, String> form) {
        List<Object> sent = new ArrayList<>((List<?>) Json.parse(form.getOrDefault("bookmarks", "[]")));
        sent.sort((x, y) -> Double.compare(createdAt(y), createdAt(x)));
        List<Map<String, Object>> found = new ArrayList<>();
        Map<Map<String, Object>, String> ids = new IdentityHashMap<>(); // each bookmark's own copy, though two may be equal
        for (Object o : sent) {
            Map<?, ?> b = (Map<?, ?>) o;
            String issue = String.valueOf(b.get("documentId") instanceof Number ? ((Number) b.get("documentId")).intValue() : b.get("documentId"));
            String article = String.valueOf(b.get("articleId"));
            for (Map<String, Object> a : articles) {
                if (String.valueOf(a.get("document_id")).equals(issue) && (article.isEmpty() || article.equals(a.get("id")))) {
                    Map<String, Object> copy = new LinkedHashMap<>(a);
                    found.add(copy);
                    ids.put(copy, String.valueOf(b.get("id") instanceof Number ? ((Number) b.get("id")).intValue() : b.get("id")));
                    break;
                }
            }
        }
        int size = Math.max(1, parseInt(form.get("numItemsPerPage"), 20));
        int start = Math.max(0, parseInt(form.get("pageNum"), 1) - 1) * size;
        List<Map<String, Object>> page = start >= found.size() ? List.of() : found.subList(start, Math.min(found.size(), start + size));
        return answer(page, found.size(), start, null, ids);
    }

    /* ===== cloud store ===== */

    private synchronized Object pitc(String op, Map<String, String> query, Map<String, String> form) {
        String account = account(query);
        if (account == null || account.isEmpty())
            return Json.obj("errorCode", "ERROR", "error", "no appId");
        Map<String, String> values = mValues.computeIfAbsent(account, k -> new LinkedHashMap<>());
        Map<String, Map<String, Object>> files = mFiles.computeIfAbsent(account, k -> new LinkedHashMap<>());
        switch (op) {
            case "kvstore": {
                for (Object o : (List<?>) Json.parse(form.getOrDefault("kv", "[]"))) {
                    Map<?, ?> kv = (Map<?, ?>) o;
                    if (Boolean.TRUE.equals(kv.get("d")))
                        values.remove(String.valueOf(kv.get("k")));
                    else
                        values.put(String.valueOf(kv.get("k")), kv.get("v") == null ? "" : String.valueOf(kv.get("v")));
                }
                List<Object> all = new ArrayList<>();
                values.forEach((k, v) -> all.add(Json.obj("k", k, "v", v)));
                return Json.obj("errorCode", "OK", "kv", all);
            }
            case "add":
                if (form.get("name") == null || form.get("data") == null)
                    return Json.obj("errorCode", "ERROR", "error", "no name or data");
                files.put(form.get("name"), Json.obj("name", form.get("name"), "modified", parseLong(form.get("modified")),
                        "metadata", Json.parse(form.getOrDefault("metadata", "{}")), "data", form.get("data")));
                return Json.obj("errorCode", "OK");
            case "del":
                files.remove(form.get("name"));
                return Json.obj("errorCode", "OK");
            case "merge": {
                String app = query.get("appId");
                if (query.get("ssoId") == null || query.get("ssoId").isEmpty())
                    return Json.obj("errorCode", "ERROR", "error", "no ssoId");
                mValues.getOrDefault(app, Map.of()).forEach(values::putIfAbsent);
                mFiles.getOrDefault(app, Map.of()).forEach(files::putIfAbsent);
                return Json.obj("errorCode", "OK");
            }
            default:
                return null;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private int content(ContentServer server, HttpExchange ex, String md5, String name) throws IOException {
        Map<String, Map<String, Object>> files = null;
        String salt = salt(server);
        synchronized (this) {
            for (Map.Entry<String, Map<String, Map<String, Object>>> e : mFiles.entrySet())
                if (md5(e.getKey() + salt).equals(md5) && !e.getValue().isEmpty())
                    files = new LinkedHashMap<>(e.getValue());
        }
        if (files == null)
            return server.notFound(ex);
        if (name.equals("index.json")) {
            List<Object> index = new ArrayList<>();
            for (Map<String, Object> f : files.values())
                index.add(Json.obj("name", f.get("name"), "modified", f.get("modified"), "metadata", f.get("metadata")));
            return json(server, ex, Json.obj("files", index));
        }
        Map<String, Object> f = files.get(name);
        if (f == null)
            return server.notFound(ex);
        return server.send(ex, 200, "application/octet-stream", Base64.getDecoder().decode((String) f.get("data")));
    }

    private static String salt(ContentServer server) throws IOException {
        java.util.Properties props = new java.util.Properties();
        java.io.File f = server.dataFile("server.properties");
        if (f != null)
            try (java.io.InputStream in = Files.newInputStream(f.toPath())) {
                props.load(in);
            }
        return props.getProperty("pitc.salt", "");
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

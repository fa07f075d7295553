// Stand-in content server of the e-paper reader: the publisher's sign-in, subscription and coupon services the
// reader's app data names (fazAboServerUrl, PrintAboUrl, fazAutoLoginUrl, HavarieCodeURL, couponCheck,
// paymentsList, paymentsProbeAbo, MultiSessionURL), checked against the data folder's accounts.json. It grants only what that file holds.
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The data folder's {@code accounts.json}:
 * <pre>
 * { "accounts":      [ { "username": "...", "password": "...", "abos": [ { "pdfplaceId": "1", "since": "2020-01-01",
 *                        "restrictionsWeekdays": [ "monday", ... ] } ],
 *                        "sessions": [ { "id": "...", "os": "...", "browser": "...", "lastActivity": "ISO instant" } ] } ],
 *   "printAccounts": [ { "customerCode": "...", "username": "...", "abos": [ ... ] } ],
 *   "autoLogin":     [ "udid or app id", ... ],
 *   "printCodes":    [ { "code": "...", "abos": [ ... ] } ],
 *   "coupons":       [ { "code": "...", "payment": { "productId": "...", "groupId": 1, "type": "...", "days": 30,
 *                        "dStart": "yyyy-MM-dd", "dEnd": "..." } } ],
 *   "trials":        [ { "productId": "probeAbo....", "days": 14 } ] }
 * </pre>
 * <pre>
 * POST /account/abo    form action=login, username, password: [{"status":"ok","token":"t__h","user":{..},"abos":[..]}]
 *                      for an account with abos; "Abo list is empty" (500) without; "Invalid credentials" (401)
 * GET  /account/abo    ?action=abolist&amp;token=: the same for the token a login gave while the server runs
 * GET  /account/printabo ?username=customer code&amp;password=user name: [{"status":"ok","abos":[..]}] or an error
 *                      (the abos are kept for the udid and appid it carries while the server runs; so are a print code's)
 * GET  /account/autologin ?udid=&amp;appid=: {"result":true} when autoLogin names the udid or app id
 * GET  /account/printcode ?code=: [{"status":"ok","abos":[..]}] for a print emergency code, or an error
 * POST /account/coupon form coupon, udid, appId: {"status":"ok","productId":..} for a coupon of the data, which
 *                      becomes a payment of that app id (udid without one) while the server runs; else
 *                      {"status":"error","error":"notExists"}
 * POST /account/trial  form productId, groupId, udid, appId (check=1): {"status":"ok","available":1} for a trial of
 *                      the data that app id (udid without one) has not had; without check its payment (from the
 *                      release day of the group's newest issue, the one the app asks it for, to its days after today):
 *                      {"status":"ok","payment":{..}}
 * POST /account/multisession/user-access ?t=&amp;h= (t__h a login's token): a new session of the account (JSON body
 *                      os, browser, isAppSession): {"sessionData":{"session":{..},"activeSessions":[..]}}
 * GET  /account/multisession/sessions ?t=&amp;h=: {"activeSessions":[..]}, the account's sessions (its "sessions" of
 *                      the data, other devices, and those made while the server runs)
 * POST /account/multisession/session/{id}: {"session":{..}} with a new lastActivity; DELETE ends it (204)
 * An unknown token or session is a 404.
 * </pre>
 */
final class Accounts implements ContentServer.Part {

    /** The tokens given by logins while the server runs, with the user name they stand for. */
    private final Map<String, String> mTokens = new HashMap<>();
    /** The sessions of each account (by user name) while the server runs, from its data at first. */
    private final Map<String, List<Map<String, Object>>> mSessions = new HashMap<>();
    /** The payments coupons gave, by app id (or udid) while the server runs. */
    private final Map<String, List<Object>> mPayments = new HashMap<>();
    /** The abos that print logins and print codes answered, by the udid and the app id that asked, while the server runs. */
    private final Map<String, List<Map<String, Object>>> mPrintAbos = new HashMap<>();

    @Override
    public int answer(ContentServer server, HttpExchange ex, String path) throws IOException {
        if (!path.startsWith("/account/"))
            return 0;
        Map<String, Object> data = data(server);
        if (path.startsWith("/account/multisession/"))
            return sessions(server, ex, path.substring("/account/multisession/".length()), data);
        switch (path) {
            case "/account/abo": {
                Map<String, String> q = ex.getRequestMethod().equals("POST") ? ContentServer.form(ex) : ContentServer.query(ex);
                Map<String, Object> account = null;
                String token = null;
                if ("login".equals(q.get("action"))) {
                    for (Map<String, Object> a : list(data.get("accounts")))
                        if (a.get("username").equals(q.get("username")) && a.get("password").equals(q.get("password")))
                            account = a;
                    if (account != null) {
                        String name = (String) account.get("username");
                        token = UUID.randomUUID().toString().replace("-", "") + "__" + md5(name);
                        synchronized (mTokens) {
                            mTokens.put(token, name);
                        }
                    }
                } else if ("abolist".equals(q.get("action"))) {
                    String name;
                    synchronized (mTokens) {
                        name = mTokens.get(q.get("token"));
                    }
                    for (Map<String, Object> a : list(data.get("accounts")))
                        if (a.get("username").equals(name))
                            account = a;
                    token = q.get("token");
                }
                if (account == null)
                    return json(server, ex, List.of(error(401, "Invalid credentials")));
                if (list(account.get("abos")).isEmpty())
                    return json(server, ex, List.of(error(500, "Abo list is empty")));
                String hash = md5((String) account.get("username"));
                return json(server, ex, List.of(Json.obj("status", "ok", "httpResponseCode", 200, "token", token,
                        "user", Json.obj("ssoIdHash", hash, "emailHash", hash, "userNameHash", hash),
                        "abos", account.get("abos"))));
            }
            case "/account/printabo": {
                Map<String, String> q = ContentServer.query(ex);
                for (Map<String, Object> a : list(data.get("printAccounts")))
                    if (a.get("customerCode").equals(q.get("username")) && a.get("username").equals(q.get("password")))
                        return json(server, ex, List.of(Json.obj("status", "ok", "abos", keepPrintAbos(q, a.get("abos")))));
                return json(server, ex, List.of(error(401, "Invalid credentials")));
            }
            case "/account/autologin": {
                Map<String, String> q = ContentServer.query(ex);
                List<?> allowed = data.get("autoLogin") instanceof List ? (List<?>) data.get("autoLogin") : List.of();
                boolean result = allowed.contains(q.get("udid")) || (q.get("appid") != null && allowed.contains(q.get("appid")));
                return json(server, ex, Json.obj("result", result));
            }
            case "/account/printcode": {
                Map<String, String> q = ContentServer.query(ex);
                for (Map<String, Object> c : list(data.get("printCodes")))
                    if (c.get("code").equals(q.get("code")))
                        return json(server, ex, List.of(Json.obj("status", "ok", "abos", keepPrintAbos(q, c.get("abos")))));
                return json(server, ex, List.of(error(404, "Code unknown")));
            }
            case "/account/coupon": {
                Map<String, String> f = ContentServer.form(ex);
                for (Map<String, Object> c : list(data.get("coupons")))
                    if (c.get("code").equals(f.get("coupon"))) {
                        Map<String, Object> payment = list(List.of(c.get("payment"))).get(0);
                        synchronized (mPayments) {
                            mPayments.computeIfAbsent(payer(f), k -> new ArrayList<>()).add(payment);
                        }
                        return json(server, ex, Json.obj("status", "ok", "productId", payment.get("productId")));
                    }
                return json(server, ex, Json.obj("status", "error", "error", "notExists"));
            }
            case "/account/trial": {
                Map<String, String> f = ContentServer.form(ex);
                Map<String, Object> trial = null;
                for (Map<String, Object> t : list(data.get("trials")))
                    if (t.get("productId").equals(f.get("productId")))
                        trial = t;
                boolean had = false;
                synchronized (mPayments) {
                    for (Object p : mPayments.getOrDefault(payer(f), List.of()))
                        had |= ((Map<?, ?>) p).get("productId").equals(f.get("productId"));
                }
                if (trial == null || had)
                    return json(server, ex, Json.obj("status", "error", "error", "notAvailable", "available", 0));
                if (f.containsKey("check"))
                    return json(server, ex, Json.obj("status", "ok", "available", 1));
                int days = ((Number) trial.get("days")).intValue();
                LocalDate today = LocalDate.now(ZoneOffset.UTC);
                String newest = server.newestRelease(Integer.parseInt(f.get("groupId")));
                String start = newest != null && newest.compareTo(today.toString()) < 0 ? newest : today.toString();
                Map<String, Object> payment = Json.obj("productId", trial.get("productId"),
                        "groupId", Integer.parseInt(f.get("groupId")), "type", "abo", "subscriptionPeriod", days,
                        "days", days, "dStart", start, "dEnd", today.plusDays(days).toString());
                synchronized (mPayments) {
                    mPayments.computeIfAbsent(payer(f), k -> new ArrayList<>()).add(payment);
                }
                return json(server, ex, Json.obj("status", "ok", "payment", payment));
            }
            default:
                return server.notFound(ex);
        }
    }

    private int sessions(ContentServer server, HttpExchange ex, String op, Map<String, Object> data) throws IOException {
        Map<String, String> q = ContentServer.query(ex);
        synchronized (mSessions) {
            if (op.startsWith("session/")) {
                String id = op.substring("session/".length());
                for (List<Map<String, Object>> list : mSessions.values())
                    for (Map<String, Object> session : list)
                        if (session.get("id").equals(id)) {
                            if (ex.getRequestMethod().equals("DELETE")) {
                                list.remove(session);
                                ex.sendResponseHeaders(204, -1);
                                return 204;
                            }
                            session.put("lastActivity", Instant.now().toString());
                            return json(server, ex, Json.obj("session", session));
                        }
                return server.notFound(ex);
            }
            String name;
            synchronized (mTokens) {
                name = mTokens.get(q.get("t") + "__" + q.get("h"));
            }
            if (name == null)
                return server.notFound(ex);
            List<Map<String, Object>> list = mSessions.get(name);
            if (list == null) {
                list = new ArrayList<>();
                for (Map<String, Object> a : list(data.get("accounts")))
                    if (a.get("username").equals(name))
                        list.addAll(list(a.get("sessions")));
                mSessions.put(name, list);
            }
            if (op.equals("user-access") && ex.getRequestMethod().equals("POST")) {
                Map<String, Object> body = Json.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Map<String, Object> session = Json.obj("id", UUID.randomUUID().toString(), "os", body.get("os"),
                        "browser", body.get("browser"), "isAppSession", Boolean.TRUE.equals(body.get("isAppSession")),
                        "lastActivity", Instant.now().toString());
                list.add(session);
                return json(server, ex, Json.obj("sessionData", Json.obj("session", session, "activeSessions", list,
                        "validSession", true)));
            }
            if (op.equals("sessions"))
                return json(server, ex, Json.obj("activeSessions", list));
            return server.notFound(ex);
        }
    }

    /** The payments the coupons and trials of the app id (udid without one) of a payments-list form gave. */
    List<Object> given(Map<String, String> form) {
        synchronized (mPayments) {
            return new ArrayList<>(mPayments.getOrDefault(payer(form), List.of()));
        }
    }

    /** Keeps the abos a print login or print code answered for the request's udid and app id; returns them. */
    private Object keepPrintAbos(Map<String, String> q, Object abos) {
        synchronized (mPrintAbos) {
            for (String key : new String[] {"udid:" + q.get("udid"), "appid:" + q.get("appid")})
                if (!key.endsWith(":null"))
                    mPrintAbos.computeIfAbsent(key, k -> new ArrayList<>()).addAll(list(abos));
        }
        return abos;
    }

    /**
     * Whether an automatic login (autoLogin) names the udid or app id, or a print login or print code of the udid or
     * app id while the server runs, or the account of the SSO id logged in while the server runs (md5 of its user
     * name), has an abo of the group's externalAboId since or before the release date, on its weekdays
     * (restrictionsWeekdays) where it names them.
     */
    boolean loginCovers(ContentServer server, String udid, String appId, String ssoId, Object aboId, String released)
            throws IOException {
        Map<String, Object> data = data(server);
        List<?> auto = data.get("autoLogin") instanceof List ? (List<?>) data.get("autoLogin") : List.of();
        if (auto.contains(udid) || (appId != null && auto.contains(appId)))
            return true;
        List<Map<String, Object>> abos = new ArrayList<>();
        synchronized (mPrintAbos) {
            abos.addAll(mPrintAbos.getOrDefault("udid:" + udid, List.of()));
            abos.addAll(mPrintAbos.getOrDefault("appid:" + appId, List.of()));
        }
        boolean loggedIn;
        synchronized (mTokens) {
            loggedIn = ssoId != null && mTokens.values().stream().anyMatch(name -> md5(name).equals(ssoId));
        }
        for (Map<String, Object> a : list(data.get("accounts")))
            if (loggedIn && md5((String) a.get("username")).equals(ssoId))
                abos.addAll(list(a.get("abos")));
        String weekday = LocalDate.parse(released.substring(0, 10)).getDayOfWeek().name().toLowerCase(Locale.ROOT);
        for (Map<String, Object> abo : abos)
            if (String.valueOf(abo.get("pdfplaceId")).equals(String.valueOf(aboId))
                    && released.compareTo(String.valueOf(abo.getOrDefault("since", ""))) >= 0
                    && (!(abo.get("restrictionsWeekdays") instanceof List)
                    || ((List<?>) abo.get("restrictionsWeekdays")).contains(weekday)))
                return true;
        return false;
    }

    private static String payer(Map<String, String> form) {
        return form.get("appId") != null ? form.get("appId") : "udid:" + form.get("udid");
    }

    static Map<String, Object> error(int code, String text) {
        return Json.obj("status", "error", "httpResponseCode", code, "error", text);
    }

    static int json(ContentServer server, HttpExchange ex, Object answer) throws IOException {
        return server.send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> data(ContentServer server) throws IOException {
        File f = server.dataFile("accounts.json");
        return f == null ? new HashMap<>() : Json.parseObject(f);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) {
        List<Map<String, Object>> l = new ArrayList<>();
        if (o instanceof List)
            for (Object e : (List<Object>) o)
                if (e instanceof Map)
                    l.add((Map<String, Object>) e);
        return l;
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

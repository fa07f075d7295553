// Stand-in content server of the e-paper reader (its P4P platform): the payments list behind the app data's
// paymentsList (POST, as the reader's AccessPolicy.restoreP4PPayments sends it: udid, appId, ssoId): the payments
// the data folder's registry.json holds for the app id; and the companion app's migration behind the parameter
// migrationUrl (POST JSON, as the reader's FAZMigrationPolicy sends it), which gives an app id the payments of the
// companion app's app id while the server runs.
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code POST /p4p/payments/list} (Digest; form udid, appId): {"status":"ok","payments":[...]} with the "payments"
 * of the app id's entry in registry.json (each {productId, groupId, type "abo"|"single", dStart, dEnd, days,
 * subscriptionPeriod, docId}) and of the app ids migrated to it; an app id not there (a new one) has none; no appId
 * is an error.
 * <p>
 * {@code POST /p4p/migration} (JSON {migrateAppId, appId, udid, applicationId}): the payments of migrateAppId (an
 * app id of registry.json) go to appId too; answered {"status":"ok","payments":[...]}, or 404 with an error when
 * migrateAppId is not in the registry or appId is missing.
 */
final class PaymentsList implements ContentServer.Part {

    /** The app ids migrated to each app id. */
    private final Map<String, List<String>> mMigrated = new HashMap<>();

    /** The sign-in stand-in, whose coupons and trials give payments too. */
    private final Accounts mAccounts;

    PaymentsList(Accounts accounts) {
        mAccounts = accounts;
    }

    @Override
    public int answer(ContentServer server, HttpExchange ex, String path) throws IOException {
        if (path.equals("/p4p/migration"))
            return migrate(server, ex);
        if (!path.equals("/p4p/payments/list"))
            return 0;
        if (!server.authorized(ex))
            return 401;
        Map<String, String> form = ContentServer.form(ex);
        String appId = form.get("appId");
        List<Object> payments = appId == null || appId.isEmpty() ? null : of(server, appId);
        Map<String, Object> answer = payments == null
                ? Json.obj("status", "error", "error", "appId missing")
                : Json.obj("status", "ok", "payments", payments);
        return server.send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** The payments of the app id: of registry.json, of the app ids migrated to it and those its coupons and trials gave. */
    List<Object> of(ContentServer server, String appId) throws IOException {
        List<Object> payments = paymentsOf(server.dataFile("registry.json"), appId);
        payments.addAll(mAccounts.given(Map.of("appId", appId)));
        return payments;
    }

    private int migrate(ContentServer server, HttpExchange ex) throws IOException {
        Map<String, Object> post = Json.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String from = String.valueOf(post.get("migrateAppId"));
        Object to = post.get("appId");
        List<Object> payments = appEntry(server.dataFile("registry.json"), from) == null || to == null ? null
                : registryPayments(server.dataFile("registry.json"), from);
        if (payments == null)
            return server.send(ex, 404, "application/json; charset=utf-8",
                    Json.write(Json.obj("status", "error", "error", "unknown migrateAppId")).getBytes(StandardCharsets.UTF_8));
        synchronized (mMigrated) {
            mMigrated.computeIfAbsent(String.valueOf(to), k -> new ArrayList<>()).add(from);
        }
        return server.send(ex, 200, "application/json; charset=utf-8",
                Json.write(Json.obj("status", "ok", "payments", payments)).getBytes(StandardCharsets.UTF_8));
    }

    private List<Object> paymentsOf(File registry, String appId) throws IOException {
        List<Object> payments = registryPayments(registry, appId);
        synchronized (mMigrated) {
            for (String from : mMigrated.getOrDefault(appId, List.of()))
                payments.addAll(registryPayments(registry, from));
        }
        return payments;
    }

    @SuppressWarnings("unchecked")
    static List<Object> registryPayments(File registry, String appId) throws IOException {
        Map<String, Object> app = appEntry(registry, appId);
        List<Object> payments = new ArrayList<>();
        if (app != null && app.get("payments") instanceof List)
            payments.addAll((List<Object>) app.get("payments"));
        return payments;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> appEntry(File registry, String appId) throws IOException {
        if (registry == null)
            return null;
        Object apps = Json.parseObject(registry).get("apps");
        for (Object a : apps instanceof List ? (List<Object>) apps : List.of())
            if (a instanceof Map && appId.equals(String.valueOf(((Map<String, Object>) a).get("appId"))))
                return (Map<String, Object>) a;
        return null;
    }
}

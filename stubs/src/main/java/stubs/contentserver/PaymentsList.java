// Stand-in content server of the e-paper reader (its P4P platform): the payments list behind the app data's
// paymentsList (POST, as the reader's AccessPolicy.restoreP4PPayments sends it: udid, appId, ssoId): the payments
// the data folder's registry.json holds for the app id.
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@code POST /p4p/payments/list} (Digest; form udid, appId): {"status":"ok","payments":[...]} with the "payments"
 * of the app id's entry in registry.json (each {productId, groupId, type "abo"|"single", dStart, dEnd, days,
 * subscriptionPeriod, docId}); an app id not there (a new one) has none; no appId is an error.
 */
final class PaymentsList implements ContentServer.Part {

    @Override
    public int answer(ContentServer server, HttpExchange ex, String path) throws IOException {
        if (!path.equals("/p4p/payments/list"))
            return 0;
        if (!server.authorized(ex))
            return 401;
        String appId = ContentServer.form(ex).get("appId");
        Map<String, Object> answer = appId == null || appId.isEmpty()
                ? Json.obj("status", "error", "error", "appId missing")
                : Json.obj("status", "ok", "payments", paymentsOf(server.dataFile("registry.json"), appId));
        return server.send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Object paymentsOf(File registry, String appId) throws IOException {
        if (registry != null) {
            Object apps = Json.parseObject(new String(Files.readAllBytes(registry.toPath()), StandardCharsets.UTF_8)).get("apps");
            for (Object a : apps instanceof List ? (List<Object>) apps : List.of())
                if (a instanceof Map && appId.equals(String.valueOf(((Map<String, Object>) a).get("appId"))))
                    return ((Map<String, Object>) a).getOrDefault("payments", new ArrayList<>());
        }
        return new ArrayList<>();
    }
}

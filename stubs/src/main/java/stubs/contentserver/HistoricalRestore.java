// Stand-in content server of the e-paper reader (its P4P platform): the historical restore behind the app data's
// parameter HR (the reader's P4PHistoricalRestore, asked from the download settings): the archived issues that the
// app id's earlier payments cover, in the pdf places format.
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * {@code GET /p4p/company/{cid}/historicalrestore?pdf_place_ids=1,2,...} (Digest; the reader's standard parameters,
 * among them appId): a zip whose one entry is pdf places JSON {"groups": [...], "eolGroups": []}: of the archive
 * {@code company/{cid}/historicalrestore.json} (pdf places format), the groups asked for with those documents that a
 * payment of the app id in registry.json covers (a payment of the group with the document's docId, or an "abo" of
 * the group whose dStart..dEnd holds the document's releaseDate). An app id without payments gets no group.
 */
final class HistoricalRestore implements ContentServer.Part {

    private static final Pattern P_PATH = Pattern.compile("/p4p/company/(\\d+)/historicalrestore");

    @Override
    @SuppressWarnings("unchecked")
    public int answer(ContentServer server, HttpExchange ex, String path) throws IOException {
        Matcher m = P_PATH.matcher(path);
        if (!m.matches())
            return 0;
        if (!server.authorized(ex))
            return 401;
        File archive = server.dataFile("company/" + m.group(1) + "/historicalrestore.json");
        if (archive == null)
            return server.notFound(ex);
        Map<String, String> q = ContentServer.query(ex);
        List<String> groupIds = Arrays.asList(q.getOrDefault("pdf_place_ids", "").split(","));
        String appId = q.get("appId");
        List<Object> payments = appId == null ? List.of() : PaymentsList.registryPayments(server.dataFile("registry.json"), appId);
        List<Object> groups = new ArrayList<>();
        for (Object g : (List<Object>) Json.parseObject(server.expand(archive, ex)).getOrDefault("groups", List.of())) {
            Map<String, Object> group = new LinkedHashMap<>((Map<String, Object>) g);
            if (!groupIds.contains(String.valueOf(group.get("id"))))
                continue;
            List<Object> docs = new ArrayList<>();
            for (Object d : (List<Object>) group.getOrDefault("documents", List.of()))
                if (covered(payments, group.get("id"), (Map<String, Object>) d))
                    docs.add(d);
            if (!docs.isEmpty()) {
                group.put("documents", docs);
                groups.add(group);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(archive.getName()));
            zip.write(Json.write(Json.obj("groups", groups, "eolGroups", List.of())).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return server.send(ex, 200, "application/zip", bytes.toByteArray());
    }

    /** Whether a payment of the group covers the document (its docId, or an abo from dStart up to before dEnd). */
    @SuppressWarnings("unchecked")
    static boolean covered(List<Object> payments, Object groupId, Map<String, Object> doc) {
        String released = String.valueOf(doc.get("releaseDate"));
        for (Object p : payments) {
            Map<String, Object> pay = (Map<String, Object>) p;
            if (!String.valueOf(groupId).equals(String.valueOf(pay.get("groupId"))))
                continue;
            if (pay.get("docId") instanceof Number && ((Number) pay.get("docId")).intValue() == ((Number) doc.get("id")).intValue())
                return true;
            if ("abo".equals(pay.get("type")) && pay.get("dStart") instanceof String
                    && released.compareTo((String) pay.get("dStart")) >= 0
                    && (!(pay.get("dEnd") instanceof String) || released.compareTo((String) pay.get("dEnd")) <= 0))
                return true;
        }
        return false;
    }
}

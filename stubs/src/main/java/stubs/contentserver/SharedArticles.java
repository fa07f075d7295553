// Stand-in content server of the e-paper reader: the web page of a shared article, the address the reader's share
// texts name (the app data's parameter sharingBaseUrl followed by the article's share code from its issue's ToC).
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * {@code GET /share/{cid}/{code}}: the article page ({@code path}) of the article whose {@code share} attribute is
 * the code, in the ToC (content.xml) of an html issue's zip of company/{cid}/pdfplaces.json
 * (company/{cid}/pdfplace/{group}/files/{issue}/{file}); 404 when no issue has it.
 */
final class SharedArticles implements ContentServer.Part {

    private static final Pattern P_SHARE = Pattern.compile("/share/(\\d+)/([A-Za-z0-9_.-]+)");
    private static final Pattern P_ARTICLE = Pattern.compile("<article\\b[^>]*>");
    private static final Pattern P_PATH = Pattern.compile("\\bpath=\"([^\"]+)\"");

    @Override
    public int answer(ContentServer server, HttpExchange ex, String path) throws IOException {
        Matcher m = P_SHARE.matcher(path);
        if (!m.matches())
            return 0;
        String cid = m.group(1), share = " share=\"" + m.group(2) + "\"";
        File places = server.dataFile("company/" + cid + "/pdfplaces.json");
        if (places == null)
            return server.notFound(ex);
        Map<String, Object> p = Json.parseObject(places);
        for (Object g : (List<?>) p.get("groups")) {
            Map<?, ?> group = (Map<?, ?>) g;
            for (Object d : group.get("documents") instanceof List ? (List<?>) group.get("documents") : List.of()) {
                Map<?, ?> doc = (Map<?, ?>) d;
                File zip = !"html".equals(doc.get("filetype")) ? null : server.dataFile("company/" + cid + "/pdfplace/"
                        + ((Number) group.get("id")).intValue() + "/files/" + ((Number) doc.get("id")).intValue() + "/" + doc.get("file"));
                if (zip == null)
                    continue;
                try (ZipFile z = new ZipFile(zip)) {
                    ZipEntry toc = z.getEntry("content.xml");
                    Matcher a = P_ARTICLE.matcher(toc == null ? "" : new String(z.getInputStream(toc).readAllBytes(), StandardCharsets.UTF_8));
                    while (a.find()) {
                        Matcher at = P_PATH.matcher(a.group());
                        ZipEntry page = a.group().contains(share) && at.find() ? z.getEntry(at.group(1)) : null;
                        if (page != null)
                            return server.send(ex, 200, "text/html; charset=utf-8", z.getInputStream(page).readAllBytes());
                    }
                }
            }
        }
        return server.notFound(ex);
    }
}

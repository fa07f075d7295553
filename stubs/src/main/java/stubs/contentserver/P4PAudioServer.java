// Stand-in content server of the e-paper reader: the read-aloud audio service of the issues (the app data's
// "p4pAudio" address), answered from the data folder's p4paudio/ files.
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 * GET /p4paudio/download/list_v2/{appId}/{issue}   p4paudio/list/{issue}.json with ${base} filled in: the issue's
 *                                                  read-aloud items (id, uuid, url, title, articleIds, duration, ...)
 * GET /p4paudio/files/{file}                       p4paudio/files/{file}: the items' audio (Range answered with 206)
 * </pre>
 */
final class P4PAudioServer implements ContentServer.Part {

    private static final Pattern P_LIST = Pattern.compile("/p4paudio/download/list_v2/([A-Za-z0-9_.-]+)/(\\d+)");
    private static final Pattern P_FILE = Pattern.compile("/p4paudio/files/([A-Za-z0-9_.-]+)");

    @Override
    public int answer(ContentServer server, HttpExchange ex, String path) throws IOException {
        Matcher m;
        if ((m = P_LIST.matcher(path)).matches()) {
            File json = server.dataFile("p4paudio/list/" + m.group(2) + ".json");
            return json == null ? server.notFound(ex) : server.send(ex, 200, "application/json; charset=utf-8",
                    server.expand(json, ex).getBytes(StandardCharsets.UTF_8), json.lastModified());
        }
        if ((m = P_FILE.matcher(path)).matches()) {
            File f = server.dataFile("p4paudio/files/" + m.group(1));
            return f == null ? server.notFound(ex) : server.sendFile(ex, f);
        }
        return 0;
    }
}

// Stand-in content server of the e-paper reader: the audio services, the read-aloud audio of the issues (the app
// data's "p4pAudio" address) and the podcast episodes ("fazAudio"), answered from the data folder's p4paudio/ and
// fazaudio/ files.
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
 * GET /fazaudio/episode/{id}/                      fazaudio/episode/{id}.json with ${base} filled in: a podcast
 *                                                  episode (audio sources, chapters, subscriptions, playlist)
 * GET /fazaudio/files/{file}                       fazaudio/files/{file}: the episodes' audio
 * </pre>
 */
final class P4PAudioServer implements ContentServer.Part {

    private static final Pattern P_LIST = Pattern.compile("/p4paudio/download/list_v2/([A-Za-z0-9_.-]+)/(\\d+)");
    private static final Pattern P_FILE = Pattern.compile("/(p4paudio|fazaudio)/files/([A-Za-z0-9_.-]+)");
    private static final Pattern P_EPISODE = Pattern.compile("/fazaudio/episode/(\\d+)/");

    @Override
    public int answer(ContentServer server, HttpExchange ex, String path) throws IOException {
        Matcher m;
        if ((m = P_LIST.matcher(path)).matches()) {
            File json = server.dataFile("p4paudio/list/" + m.group(2) + ".json");
            return json == null ? server.notFound(ex) : server.send(ex, 200, "application/json; charset=utf-8",
                    server.expand(json, ex).getBytes(StandardCharsets.UTF_8), json.lastModified());
        }
        if ((m = P_EPISODE.matcher(path)).matches()) {
            File json = server.dataFile("fazaudio/episode/" + m.group(1) + ".json");
            return json == null ? server.notFound(ex) : server.send(ex, 200, "application/json; charset=utf-8",
                    server.expand(json, ex).getBytes(StandardCharsets.UTF_8), json.lastModified());
        }
        if ((m = P_FILE.matcher(path)).matches()) {
            File f = server.dataFile(m.group(1) + "/files/" + m.group(2));
            return f == null ? server.notFound(ex) : server.sendFile(ex, f);
        }
        return 0;
    }
}

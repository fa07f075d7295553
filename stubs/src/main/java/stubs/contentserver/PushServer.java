// Stand-in content server of the e-paper reader (its P4P platform): the push server behind the app data's
// pushServerUrl (GET /p4p/push, as the reader's BasePushMessagesPolicy calls it: opcode=register, getpushstate,
// setpushstateon, setpushstateoff). It keeps the push tokens and the app-level push state per application id
// while the server runs.
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * {@code GET /p4p/push?opcode=register&token&appid&newsstand}: the device's push token joins the app's tokens;
 * {@code opcode=getpushstate&appid}: the app's push state ("true" until switched off);
 * {@code opcode=setpushstateon|setpushstateoff&appid}: switches it. Each answers {"errorCode":"OK", "state"}, or
 * {"errorCode":"ERROR", "error"} when the app id or the token is missing or the opcode unknown.
 */
final class PushServer implements ContentServer.Part {

    private final Map<String, Set<String>> mTokens = new HashMap<>();
    private final Map<String, Boolean> mStates = new HashMap<>();

    @Override
    public int answer(ContentServer server, HttpExchange ex, String path) throws IOException {
        if (!path.equals("/p4p/push"))
            return 0;
        Map<String, String> q = ContentServer.query(ex);
        return server.send(ex, 200, "application/json; charset=utf-8",
                Json.write(answer(q.get("opcode"), q.get("appid"), q.get("token"))).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized Map<String, Object> answer(String opcode, String appId, String token) {
        if (appId == null || appId.isEmpty())
            return Json.obj("errorCode", "ERROR", "error", "appid missing");
        if ("register".equals(opcode)) {
            if (token == null || token.isEmpty())
                return Json.obj("errorCode", "ERROR", "error", "token missing");
            mTokens.computeIfAbsent(appId, k -> new HashSet<>()).add(token);
        } else if ("setpushstateon".equals(opcode) || "setpushstateoff".equals(opcode)) {
            mStates.put(appId, opcode.equals("setpushstateon"));
        } else if (!"getpushstate".equals(opcode)) {
            return Json.obj("errorCode", "ERROR", "error", "unknown opcode");
        }
        return Json.obj("errorCode", "OK", "state", String.valueOf(mStates.getOrDefault(appId, true)));
    }
}

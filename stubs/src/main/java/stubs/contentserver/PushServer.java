// Stand-in content server of the e-paper reader (its P4P platform): the push server behind the app data's
// pushServerUrl (token registration and the app level push state, as the reader's BasePushMessagesPolicy calls it)
// and the push part of the P4PLife API behind p4plifeApiUrl (the channels a device subscribed, with its token; the
// P4PLife switches; push open confirmations) and its in-app messages (get and confirm).
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <pre>
 * GET  /p4p/push?opcode=register&token=&appid=&newsstand=   keeps the token of the application id   {errorCode, state}
 * GET  /p4p/push?opcode=getpushstate|setpushstateon|setpushstateoff&appid=   the app level push state
 * POST /p4plife/api/msg/pushmsg/channels   JSON {applicationId, udid, token, channels}: the device's subscribed
 *                                          channels, kept with its token                      {status}
 * GET  /p4plife/api/channels?udid=          the device's switches {status, application_id, currentDate, inapp}
 * POST /p4plife/api/channels                form {udid, application_id, channels = JSON of switches}: sets them
 * POST /p4plife/api/msg/pushmsg/confirm     form {applicationId, udid, trackId}: a push open, kept   [{status}]
 * POST /p4plife/api/msg/inappmsg/get        form {applicationId, udid}: the messages of the data folder's
 *                                          p4plife/inappmsg.json the device has not confirmed   [{status, messages}]
 * POST /p4plife/api/msg/inappmsg/confirm    form {applicationId, udid, msgId}: kept per device     [{status}]
 * </pre>
 * All is kept in memory while the server runs; nothing is answered that the request does not hold.
 */
public final class PushServer implements ContentServer.Part {

    static final String API = "/p4plife/api";

    private static volatile PushServer sRunning;

    /** Push token and push state per application id. */
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> mPushState = new ConcurrentHashMap<>();
    /** Per udid: the token and subscribed channels it sent, and its P4PLife switches. */
    private final Map<String, Map<String, Object>> mDevices = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> mSwitches = new ConcurrentHashMap<>();
    private final List<String> mConfirmed = new CopyOnWriteArrayList<>();
    /** Per udid: the ids of the in-app messages it confirmed. */
    private final Map<String, List<String>> mInappConfirmed = new ConcurrentHashMap<>();

    PushServer() {
        sRunning = this;
    }

    /** The token registered for the application id at the push server of the server started last, or null. */
    public static String registeredToken(String applicationId) {
        return sRunning == null ? null : sRunning.mTokens.get(applicationId);
    }

    /** The channels the device (udid) subscribed, with the token it sent them with: {token, channels}, or null. */
    public static Map<String, Object> subscription(String udid) {
        return sRunning == null ? null : sRunning.mDevices.get(udid);
    }

    /** The track ids of the push opens confirmed. */
    public static List<String> confirmedOpens() {
        return sRunning == null ? List.of() : sRunning.mConfirmed;
    }

    /** The ids of the in-app messages the device (udid) confirmed, in order. */
    public static List<String> confirmedInappMessages(String udid) {
        return sRunning == null ? List.of() : sRunning.mInappConfirmed.getOrDefault(udid, List.of());
    }

    @Override
    public int answer(ContentServer server, HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        if (path.equals("/p4p/push") && method.equals("GET")) {
            return json(server, ex, pushServer(ContentServer.query(ex)));
        }
        if (path.equals(API + "/msg/pushmsg/channels") && method.equals("POST")) {
            Map<String, Object> post = Json.parseObject(jsonBody(ex));
            Object udid = post.get("udid");
            if (!(udid instanceof String) || !(post.get("channels") instanceof List))
                return json(server, ex, Json.obj("status", "error"));
            mDevices.put((String) udid, Json.obj("token", post.get("token"), "channels", new ArrayList<>((List<?>) post.get("channels"))));
            return json(server, ex, Json.obj("status", "ok"));
        }
        if (path.equals(API + "/channels")) {
            Map<String, String> q = method.equals("POST") ? ContentServer.form(ex) : ContentServer.query(ex);
            String udid = q.get("udid");
            if (udid == null || udid.isEmpty())
                return json(server, ex, Json.obj("status", "error", "error", "no udid"));
            Map<String, Object> switches = mSwitches.computeIfAbsent(udid, k -> new ConcurrentHashMap<>(Json.obj("inapp", 1)));
            if (method.equals("POST") && q.get("channels") != null)
                switches.putAll(Json.parseObject(q.get("channels")));
            Map<String, Object> answer = Json.obj("status", "ok", "application_id", q.getOrDefault("application_id", ""),
                    "currentDate", new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date()));
            answer.putAll(switches);
            return json(server, ex, answer);
        }
        if (path.equals(API + "/msg/pushmsg/confirm") && method.equals("POST")) {
            String trackId = ContentServer.form(ex).get("trackId");
            if (trackId == null || trackId.isEmpty())
                return json(server, ex, List.of(Json.obj("status", "ERROR")));
            mConfirmed.add(trackId);
            return json(server, ex, List.of(Json.obj("status", "OK")));
        }
        if (path.startsWith(API + "/msg/inappmsg/") && method.equals("POST")) {
            Map<String, String> form = ContentServer.form(ex);
            String udid = form.get("udid");
            java.io.File file = server.dataFile("p4plife/inappmsg.json");
            if (udid == null || udid.isEmpty() || file == null)
                return json(server, ex, List.of(Json.obj("status", "error", "error", "no udid or no messages")));
            List<String> confirmed = mInappConfirmed.computeIfAbsent(udid, k -> new CopyOnWriteArrayList<>());
            List<Object> messages = new ArrayList<>();
            for (Object m : (List<?>) Json.parseObject(server.expand(file, ex)).get("messages"))
                if (!confirmed.contains(String.valueOf(((Map<?, ?>) m).get("id"))))
                    messages.add(m);
            if (path.endsWith("/get"))
                return json(server, ex, List.of(Json.obj("status", "ok", "messages", messages)));
            String id = form.get("msgId");
            if (!path.endsWith("/confirm") || messages.stream().noneMatch(m -> String.valueOf(((Map<?, ?>) m).get("id")).equals(id)))
                return json(server, ex, List.of(Json.obj("status", "error", "error", "unknown message")));
            confirmed.add(id);
            return json(server, ex, List.of(Json.obj("status", "ok")));
        }
        return 0;
    }

    /**
     * The JSON the request posts: its body, or (a multipart form, the app's standard parameters beside it) the part
     * of type application/json.
     */
    private static String jsonBody(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/") || b < 0)
            return body;
        for (String part : body.split(java.util.regex.Pattern.quote("--" + type.substring(b + 9).replace("\"", "")))) {
            int end = part.indexOf("\r\n\r\n");
            if (end > 0 && part.substring(0, end).toLowerCase().contains("application/json"))
                return part.substring(end + 4).trim();
        }
        return "{}";
    }

    private Map<String, Object> pushServer(Map<String, String> q) {
        String appid = q.get("appid");
        String opcode = q.getOrDefault("opcode", "");
        if (appid == null || appid.isEmpty())
            return Json.obj("errorCode", "NO_APPID");
        switch (opcode) {
            case "register":
                String token = q.get("token");
                if (token == null || token.isEmpty())
                    return Json.obj("errorCode", "NO_TOKEN");
                mTokens.put(appid, token);
                break;
            case "setpushstateon":
            case "setpushstateoff":
                mPushState.put(appid, opcode.equals("setpushstateon"));
                break;
            case "getpushstate":
                break;
            default:
                return Json.obj("errorCode", "UNKNOWN_OPCODE");
        }
        return Json.obj("errorCode", "OK", "state", String.valueOf(mPushState.getOrDefault(appid, true)));
    }

    private static int json(ContentServer server, HttpExchange ex, Object answer) throws IOException {
        return server.send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }
}

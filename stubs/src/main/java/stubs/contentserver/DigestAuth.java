// Stand-in content server of the e-paper reader (its P4P platform): the server side of HTTP Digest authentication
// (RFC 7616, MD5, qop "auth"), which the reader's P4P client (okhttp-digest's DigestAuthenticator) answers.
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks the Authorization header of a request against one user name and password. Nonces carry their time of
 * issue and an HMAC of it under a key made at start, so any nonce this server issued within {@link #NONCE_LIFE_MS}
 * is accepted; older ones are answered with {@code stale=true}.
 */
final class DigestAuth {

    static final long NONCE_LIFE_MS = 10 * 60 * 1000L;

    private final String mRealm;
    private final String mUser;
    private final String mPassword;
    private final byte[] mKey = new byte[32];
    private final String mOpaque;

    DigestAuth(String realm, String user, String password) {
        mRealm = realm;
        mUser = user;
        mPassword = password;
        SecureRandom r = new SecureRandom();
        r.nextBytes(mKey);
        byte[] o = new byte[12];
        r.nextBytes(o);
        mOpaque = hex(o);
    }

    /** The result of a check: OK, or the reason the request is refused. */
    enum Result { OK, MISSING, WRONG, STALE }

    Result check(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Digest ", 0, 7))
            return Result.MISSING;
        Map<String, String> a = parseParams(h.substring(7));
        String username = a.get("username");
        String realm = a.get("realm");
        String nonce = a.get("nonce");
        String uri = a.get("uri");
        String response = a.get("response");
        if (username == null || nonce == null || uri == null || response == null)
            return Result.WRONG;
        if (!mUser.equals(username) || !mRealm.equals(realm))
            return Result.WRONG;
        String algorithm = a.get("algorithm");
        if (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))
            return Result.WRONG;
        if (!uriMatches(uri, ex))
            return Result.WRONG;
        long issued = nonceTime(nonce);
        if (issued < 0)
            return Result.WRONG;

        String ha1 = md5(mUser + ":" + mRealm + ":" + mPassword);
        String ha2 = md5(ex.getRequestMethod() + ":" + uri);
        String qop = a.get("qop");
        String expected;
        if (qop == null) {
            expected = md5(ha1 + ":" + nonce + ":" + ha2);
        } else if (qop.equalsIgnoreCase("auth")) {
            String nc = a.get("nc");
            String cnonce = a.get("cnonce");
            if (nc == null || cnonce == null)
                return Result.WRONG;
            expected = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
        } else {
            return Result.WRONG;
        }
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                response.toLowerCase().getBytes(StandardCharsets.US_ASCII)))
            return Result.WRONG;
        if (System.currentTimeMillis() - issued > NONCE_LIFE_MS)
            return Result.STALE;
        return Result.OK;
    }

    /** The WWW-Authenticate header of a 401 answer, with a fresh nonce. */
    String challenge(boolean stale) {
        return "Digest realm=\"" + mRealm + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + newNonce()
                + "\", opaque=\"" + mOpaque + "\"" + (stale ? ", stale=true" : "");
    }

    /** The digest uri names the request's target: its path and query as sent, or its path alone. */
    private static boolean uriMatches(String uri, HttpExchange ex) {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String full = query == null ? path : path + "?" + query;
        if (uri.equals(full) || uri.equals(path))
            return true;
        // an absolute uri ("http://host:port/path?query")
        int i = uri.indexOf("://");
        if (i > 0) {
            int slash = uri.indexOf('/', i + 3);
            return slash > 0 && uri.substring(slash).equals(full);
        }
        return false;
    }

    private String newNonce() {
        String t = Long.toString(System.currentTimeMillis());
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString((t + ":" + hmac(t)).getBytes(StandardCharsets.US_ASCII));
    }

    /** The time the nonce was issued, or -1 when this server did not issue it. */
    private long nonceTime(String nonce) {
        try {
            String s = new String(Base64.getUrlDecoder().decode(nonce), StandardCharsets.US_ASCII);
            int c = s.indexOf(':');
            if (c < 0)
                return -1;
            String t = s.substring(0, c);
            if (!MessageDigest.isEqual(hmac(t).getBytes(StandardCharsets.US_ASCII),
                    s.substring(c + 1).getBytes(StandardCharsets.US_ASCII)))
                return -1;
            return Long.parseLong(t);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private String hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mKey, "HmacSHA256"));
            return hex(mac.doFinal(s.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The name=value pairs of a Digest header; values may be quoted (with backslash escapes) or bare. */
    static Map<String, String> parseParams(String s) {
        Map<String, String> m = new HashMap<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i))))
                i++;
            int eq = s.indexOf('=', i);
            if (eq < 0)
                break;
            String name = s.substring(i, eq).trim().toLowerCase();
            i = eq + 1;
            StringBuilder v = new StringBuilder();
            if (i < n && s.charAt(i) == '"') {
                i++;
                while (i < n && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\\' && i + 1 < n)
                        i++;
                    v.append(s.charAt(i++));
                }
                i++;
            } else {
                while (i < n && s.charAt(i) != ',')
                    v.append(s.charAt(i++));
            }
            m.put(name, v.toString().trim());
        }
        return m;
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}

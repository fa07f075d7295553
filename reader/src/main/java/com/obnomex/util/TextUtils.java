package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers: UTF-8 text files and assets, HTML stripping, the sort collator, sizes for display.
 */
public class TextUtils {

    /**
     * @return the UTF-8 text of the file, null when it can't be read
     */
    public static String loadTextFile(File f) {
        if (f == null || !f.exists())
            return null;
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            return readStream(in);
        } catch (Throwable t) {
            return null;
        } finally {
            try { in.close(); } catch (Throwable t) {}
        }
    }

    /**
     * @return true when the text was written as UTF-8
     */
    public static boolean saveTextToFile(File f, String text) {
        OutputStream out = null;
        File tmp = null;
        try {
            // written beside the file and renamed over it, so that no reader sees it half written
            tmp = File.createTempFile(f.getName() + ".tmp", null, f.getAbsoluteFile().getParentFile());
            out = new FileOutputStream(tmp);
            out.write(text.getBytes("UTF-8"));
            out.close();
            return tmp.renameTo(f);
        } catch (Throwable t) {
            return false;
        } finally {
            try { out.close(); } catch (Throwable t) {}
            if (tmp != null) tmp.delete();
        }
    }

    /**
     * @return the UTF-8 text of the asset, null when there is none
     */
    public static String loadTextAsset(Context ctx, String name) {
        InputStream in = null;
        try {
            in = ctx.getAssets().open(name);
            return readStream(in);
        } catch (Throwable t) {
            return null;
        } finally {
            try { in.close(); } catch (Throwable t) {}
        }
    }

    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) >= 0)
            bos.write(buf, 0, len);
        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * Drops the tags and decodes the common entities; null stays null.
     */
    public static String removeHtmlTags(String html) {
        if (html == null)
            return null;
        String s = html.replaceAll("(?s)<[^>]*>", "");
        s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return s.trim();
    }

    /**
     * The inner HTML of the first element whose class attribute holds cls, e.g.
     * ("&lt;div class="a b"&gt;x&lt;/div&gt;", "b") gives "x". Nested elements of the same tag are
     * counted, so the matching end tag closes it.
     *
     * @return null when there is no such element
     */
    public static String extractHtmlTagClassContent(String html, String cls) {
        if (html == null || cls == null)
            return null;
        Pattern start = Pattern.compile("<(\\w+)[^>]*\\sclass\\s*=\\s*[\"']([^\"']*\\s)?" + Pattern.quote(cls) + "(\\s[^\"']*)?[\"'][^>]*>");
        Matcher m = start.matcher(html);
        if (!m.find())
            return null;
        String tag = m.group(1);
        int contentStart = m.end();
        Matcher t = Pattern.compile("<(/?)" + tag + "\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        int depth = 1;
        int from = contentStart;
        while (t.find(from)) {
            if (t.group(1).length() == 0) {
                depth++;
            } else if (--depth == 0) {
                return html.substring(contentStart, t.start());
            }
            from = t.end();
        }
        return html.substring(contentStart);
    }

    /**
     * A German collator that ignores case and accents (names of groups and issues are German).
     */
    public static Collator getDefaultCollator() {
        Collator c = Collator.getInstance(Locale.GERMAN);
        c.setStrength(Collator.SECONDARY);
        return c;
    }

    public static Comparator<String> createStringComparator() {
        final Collator collator = getDefaultCollator();
        return new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return collator.compare(lhs, rhs);
            }
        };
    }

    /**
     * Umlauts and accents to plain ASCII ("Zürich" -> "Zurich", "ß" -> "ss"); null stays null.
     */
    public static String normalizeStringToAscii(String s) {
        if (s == null)
            return null;
        String n = Normalizer.normalize(s.replace("ß", "ss"), Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}", "").replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * E.g. 532 B, 12.3 KB, 4.5 MB, 1.2 GB.
     */
    public static String formatSizeSmart(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024L * 1024)
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024)
            return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    public static String formatSizeToMB(long bytes) {
        return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024));
    }

    /**
     * A page that shows the text centered in the middle of the view (in-app messages).
     */
    public static String generateSimpleHtmlWithCenteredText(String text) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
                + "<style>html,body{height:100%;margin:0;}body{display:flex;align-items:center;justify-content:center;text-align:center;}</style>"
                + "</head><body><div>" + text + "</div></body></html>";
    }
}

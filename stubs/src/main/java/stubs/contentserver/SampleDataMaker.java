// Stand-in content server of the e-paper reader: makes the binary files of a data folder (issue PDFs and their
// zips, covers, page thumbs, placeholder images) from the folder's JSON, so that the server has real files to serve.
package stubs.contentserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * {@code SampleDataMaker <dataDir>}: for each document of each {@code company/{cid}/pdfplaces.json} (and of the
 * archive {@code historicalrestore.json}) it writes
 * <pre>
 * company/{cid}/pdfplace/{group}/files/{id}/{file}            a zip holding {id}.pdf, one page of text per page,
 *                                                             and its word index wordindex/N.json (page N's words);
 *                                                             for a "flagPageByPage" document PagesMap.json instead
 * company/{cid}/pdfplace/{group}/files/{id}/{id}.preview.zip  (or its "previewFile") {id}.pdf with the group's
 *                                                             "pagesReview" pages (at least 1)
 * company/{cid}/pdfplace/{group}/files/{id}/page-N.zip        for a "flagPageByPage" document: N.pdf, its page N
 *                                                             (page-1.zip, the issue's first download, also
 *                                                             PagesMap.json and, with "flagHasMedia", media.zip)
 *                                                             (of an html document: page N's html, picture and
 *                                                             articles; page-1.zip also content.xml and the css)
 * company/{cid}/pdfplace/{group}/pages/{id}/pdf-{id}-page-0-cover.jpg, -cover-big.jpg, pdf-{id}-page-N-thumb-gs.jpg
 * </pre>
 * For a document of "filetype" "html" the zips hold the HTML issue instead (see {@link #htmlIssue}).
 * and a placeholder image for each {@code ${base}/static/company/{cid}/....png|jpg} the JSON files name that is
 * missing; for each {@code ${base}/p4paudio/files/NAME.wav} that a {@code p4paudio/list/*.json} names, a 30 s tone
 * (8 bit PCM mono, 8 kHz) {@code p4paudio/files/NAME.wav}; for each {@code ${base}/fazaudio/files/NAME.mp3} that a
 * {@code fazaudio/episode/*.json} names, 30 s of silent MPEG-1 Layer III frames {@code fazaudio/files/NAME.mp3}. Zip entries carry a fixed time, so making the files again gives the same bytes.
 */
public final class SampleDataMaker {

    private static final long ZIP_TIME = 1767225600000L; // 2026-01-01 00:00:00 GMT

    private static final Color[] COLORS = {
            new Color(0x1f4e79), new Color(0x7a1f2b), new Color(0x2e6b30), new Color(0x7a5a12), new Color(0x4b2e7a)
    };

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: SampleDataMaker <dataDir>");
            System.exit(2);
        }
        make(new File(args[0]));
    }

    public static void make(File dataDir) throws IOException {
        File[] companies = new File(dataDir, "company").listFiles(File::isDirectory);
        if (companies == null)
            throw new IOException("no company folders in " + dataDir);
        for (File company : companies) {
            for (String name : new String[]{"pdfplaces.json", "historicalrestore.json"}) {
                File places = new File(company, name);
                if (!places.isFile())
                    continue;
                Map<String, Object> j = Json.parseObject(read(places));
                int n = 0;
                for (String key : new String[]{"groups", "eolGroups"})
                    for (Map<String, Object> g : maps(j.get(key)))
                        n = makeGroup(company, g, n);
            }
            write(new File(company, "static/files/avtemplate.zip"), zip(Map.of("index.html", AV_TEMPLATE.getBytes(StandardCharsets.UTF_8))));
            write(new File(company, "static/files/beilage.pdf"), pdf("Beilage", 1, 2, 2)); // a single PDF (SimplePdfActivity)
            File[] jsons = company.listFiles((d, name) -> name.endsWith(".json"));
            for (File json : jsons)
                makeStaticImages(company, read(json));
        }
        File[] lists = new File(dataDir, "p4paudio/list").listFiles((d, name) -> name.endsWith(".json"));
        for (File list : lists == null ? new File[0] : lists) {
            Matcher m = P_AUDIO_FILE.matcher(read(list));
            for (int n = 0; m.find(); n++) {
                File wav = new File(dataDir, "p4paudio/files/" + m.group(1));
                if (!wav.isFile())
                    write(wav, tone(30, 330 + 110 * n));
            }
        }
        makeEpisodeAudio(dataDir);
    }

    private static void makeEpisodeAudio(File dataDir) throws IOException {
        File[] episodes = new File(dataDir, "fazaudio/episode").listFiles((d, name) -> name.endsWith(".json"));
        for (File episode : episodes == null ? new File[0] : episodes) {
            Matcher m = P_EPISODE_FILE.matcher(read(episode));
            while (m.find()) {
                File mp3 = new File(dataDir, "fazaudio/files/" + m.group(1));
                if (!mp3.isFile())
                    write(mp3, silentMp3(30));
            }
        }
    }

    private static final Pattern P_EPISODE_FILE = Pattern.compile("\\$\\{base\\}/fazaudio/files/([A-Za-z0-9_.-]+\\.mp3)");

    /** Silent MPEG-1 Layer III frames (32 kbit/s, 32 kHz, mono; 144 bytes, 1152 samples each) for about the seconds given. */
    private static byte[] silentMp3(int seconds) {
        int frames = seconds * 32000 / 1152;
        byte[] b = new byte[frames * 144];
        for (int i = 0; i < frames; i++) {
            b[i * 144] = (byte) 0xFF;
            b[i * 144 + 1] = (byte) 0xFB;
            b[i * 144 + 2] = (byte) 0x18;
            b[i * 144 + 3] = (byte) 0xC0;
        }
        return b;
    }

    private static final Pattern P_AUDIO_FILE = Pattern.compile("\\$\\{base\\}/p4paudio/files/([A-Za-z0-9_.-]+\\.wav)");

    /** A WAV file of a sine tone: the seconds and pitch given, 8 bit PCM mono at 8000 Hz. */
    private static byte[] tone(int seconds, int hertz) {
        int rate = 8000, samples = seconds * rate;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++)
            b.put((byte) (128 + 40 * Math.sin(2 * Math.PI * hertz * i / rate)));
        return b.array();
    }

    private static int makeGroup(File company, Map<String, Object> group, int colorIndex) throws IOException {
        int groupId = ((Number) group.get("id")).intValue();
        Color color = COLORS[colorIndex % COLORS.length];
        int pagesReview = 1;
        Object props = group.get("properties");
        if (props instanceof Map && ((Map<?, ?>) props).get("pagesReview") instanceof Number)
            pagesReview = Math.max(1, ((Number) ((Map<?, ?>) props).get("pagesReview")).intValue());
        for (Map<String, Object> doc : maps(group.get("documents"))) {
            int id = ((Number) doc.get("id")).intValue();
            String name = String.valueOf(doc.get("name"));
            int pages = doc.get("pagesCount") instanceof Number ? ((Number) doc.get("pagesCount")).intValue() : 1;
            File files = new File(company, "pdfplace/" + groupId + "/files/" + id);
            File images = new File(company, "pdfplace/" + groupId + "/pages/" + id);
            files.mkdirs();
            images.mkdirs();
            String file = doc.get("file") instanceof String ? (String) doc.get("file") : id + ".zip";
            boolean pageByPage = Boolean.TRUE.equals(doc.get("flagPageByPage"));
            boolean html = "html".equals(doc.get("filetype"));
            String date = String.valueOf(doc.get("releaseDate")).split(" ")[0];
            String preview = doc.get("previewFile") instanceof String ? (String) doc.get("previewFile") : id + ".preview.zip";
            if (html)
                write(new File(files, file), zip(htmlIssue(id, name, date, pages, color)));
            else if (pageByPage)
                write(new File(files, file), zip("PagesMap.json", pagesMap(pages)));
            else if (Boolean.TRUE.equals(doc.get("flagHasMedia"))) {
                Map<String, byte[]> entries = withWordIndex(id + ".pdf", pdf(name, 1, pages, pages), name, pages);
                entries.put("media.zip", zip(media(id, name, pages)));
                write(new File(files, file), zip(entries));
            }
            else
                write(new File(files, file), zip(withWordIndex(id + ".pdf", pdf(name, 1, pages, pages), name, pages)));
            if (html)
                write(new File(files, preview), zip(htmlIssue(id, name + " (Vorschau)", date, Math.min(pagesReview, pages), color)));
            else
                write(new File(files, preview), zip(id + ".pdf", pdf(name + " (Vorschau)", 1, Math.min(pagesReview, pages), pages)));
            if (pageByPage && !html)
                for (int p = 1; p <= pages; p++) {
                    Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
                    if (p == 1)
                        entries.put("PagesMap.json", pagesMap(pages));
                    if (p == 1 && Boolean.TRUE.equals(doc.get("flagHasMedia")))
                        entries.put("media.zip", zip(media(id, name, pages)));
                    entries.put(p + ".pdf", pdf(name, p, p, pages));
                    write(new File(files, "page-" + p + ".zip"), zip(entries));
                }
            if (pageByPage && html)
                for (Map.Entry<Integer, Map<String, byte[]>> part : htmlPages(htmlIssue(id, name, date, pages, color)).entrySet())
                    write(new File(files, "page-" + part.getKey() + ".zip"), zip(part.getValue()));
            write(new File(images, "pdf-" + id + "-page-0-cover.jpg"), cover(120, 160, color, id, false));
            write(new File(images, "pdf-" + id + "-page-0-cover-big.jpg"), cover(240, 320, color, id, false));
            for (int p = 0; p < pages; p++)
                write(new File(images, "pdf-" + id + "-page-" + p + "-thumb-gs.jpg"), cover(45, 60, color, id + p, true));
        }
        int next = colorIndex + 1;
        for (Map<String, Object> sub : maps(group.get("subGroups")))
            next = makeGroup(company, sub, next);
        return next;
    }

    private static final Pattern P_STATIC_IMAGE = Pattern.compile("\\$\\{base\\}/static/company/\\d+/([A-Za-z0-9_./-]+\\.(png|jpg))");

    private static void makeStaticImages(File company, String json) throws IOException {
        Matcher m = P_STATIC_IMAGE.matcher(json);
        int i = 0;
        while (m.find()) {
            File f = new File(company, "static/" + m.group(1));
            if (m.group(1).contains("..") || f.exists())
                continue;
            f.getParentFile().mkdirs();
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(COLORS[i++ % COLORS.length]);
            g.fillRect(0, 0, 64, 64);
            g.setColor(Color.WHITE);
            g.fillOval(16, 16, 32, 32);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, m.group(2).equals("png") ? "png" : "jpg", out);
            write(f, out.toByteArray());
        }
    }

    /** A cover: a title bar, columns of "text" and a picture block in the group's colour; the seed varies it. */
    private static byte[] cover(int w, int h, Color color, int seed, boolean gray) throws IOException {
        BufferedImage img = new BufferedImage(w, h, gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(color);
        g.fillRect(0, 0, w, h / 8);
        int pic = (seed % 3) + 2;
        g.fillRect(w / 12, h / 6, w * pic / 6, h / 4);
        g.setColor(Color.GRAY);
        for (int y = h / 6 + h / 4 + h / 20; y < h - h / 12; y += Math.max(2, h / 40))
            for (int c = 0; c < 3; c++)
                g.fillRect(w / 12 + c * (w * 5 / 18), y, w / 4, Math.max(1, h / 120));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The ressort of page N (1-based) of an HTML issue: the first pages are Politik, then one each. */
    private static final String[] RESSORTS = {"Politik", "Politik", "Wirtschaft", "Feuilleton", "Sport"};

    /**
     * The files of an HTML issue (as the reader's FAZHtmlInterface reads them), by name: content.xml, the ToC
     * {@code <content version date id>} with one {@code <page nr title type path previewArticleIds previewImagePath
     * [adPositionId]>} per page, each holding its {@code <article id pdfArticleId kicker path share [skip]>} (with
     * {@code <headline>}, {@code <teaser>}, {@code <subtitle>}, {@code <authors><author id>name</author></authors>})
     * and {@code <ad adPositionId>} elements; pages/page-N.html linking to its articles (and the last page to a
     * crossword), pages/page-N.jpg (the overview's picture), articles/{article id}.html with the article__title,
     * __subtitle and __body classes and the reader's links (obnomex://article/bookmark, share/..., share-native,
     * obnomex://author-follower/{id}/toggle), and css/styles-app.min.css. Page 1 is followed by an advert page
     * (adPositionId "page1") and names one article advert; the last page's third article is skipped ("skip" 1).
     */
    static Map<String, byte[]> htmlIssue(int id, String name, String date, int pages, Color color) throws IOException {
        Map<String, byte[]> files = new java.util.LinkedHashMap<>();
        StringBuilder toc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<content version=\"1\" date=\"")
                .append(date).append("\" id=\"").append(id).append("\">\n");
        for (int p = 1; p <= pages; p++) {
            String ressort = RESSORTS[(p - 1) % RESSORTS.length];
            String a1 = id + "-" + p + "-1", a2 = id + "-" + p + "-2", a3 = id + "-" + p + "-3";
            toc.append(" <page nr=\"").append(p).append("\" title=\"").append(ressort).append("\" type=\"page\" path=\"pages/page-")
                    .append(p).append(".html\" previewArticleIds=\"").append(a1).append(',').append(a2)
                    .append("\" previewImagePath=\"pages/page-").append(p).append(".jpg\"")
                    .append(p == 1 ? " adPositionId=\"page1\"" : "").append(">\n");
            StringBuilder page = new StringBuilder("<html><head><link rel=\"stylesheet\" href=\"../css/styles-app.min.css\"></head>"
                    + "<body class=\"edition-view\"><h1>" + xml(ressort) + " (Seite " + p + ")</h1>\n");
            for (int a = 1; a <= (p == pages ? 3 : 2); a++) {
                String aid = id + "-" + p + "-" + a, headline = ressort + ": Artikel " + a + " der Seite " + p;
                boolean skip = a == 3;
                toc.append("  <article id=\"").append(aid).append("\" pdfArticleId=\"pdf-").append(aid).append("\" kicker=\"")
                        .append(xml(ressort)).append("\" path=\"articles/").append(aid).append(".html\" share=\"share-").append(aid)
                        .append(skip ? "\" skip=\"1" : "").append("\">\n   <headline>").append(xml(headline))
                        .append("</headline>\n   <teaser>Anriss von Artikel ").append(a).append(".</teaser>\n   <subtitle>Unterzeile ")
                        .append(a).append("</subtitle>\n   <authors><author id=\"author-").append(a).append("\">")
                        .append(AUTHORS[a - 1]).append("</author></authors>\n  </article>\n");
                if (skip)
                    continue;
                page.append("<p><a href=\"../articles/").append(aid).append(".html\">").append(xml(headline)).append("</a></p>\n");
                files.put("articles/" + aid + ".html", ("<html><head><link rel=\"stylesheet\" href=\"../css/styles-app.min.css\"></head>"
                        + "<body class=\"edition-view\"><h1 class=\"article__title\">" + xml(headline) + "</h1>\n"
                        + "<p class=\"article__subtitle\">Unterzeile " + a + "</p>\n<div class=\"article__body\"><p>Text von Artikel "
                        + a + " der Seite " + p + " aus " + xml(name) + ".</p></div>\n<p>Von <a href=\"obnomex://author-follower/author-"
                        + a + "/toggle\">" + AUTHORS[a - 1] + "</a></p>\n<p><a href=\"obnomex://article/bookmark\">Merken</a> "
                        + "<a href=\"obnomex://article/share/facebook\">Facebook</a> <a href=\"obnomex://article/share/twitter\">Twitter</a> "
                        + "<a href=\"obnomex://article/share/whatsapp\">WhatsApp</a> <a href=\"obnomex://article/share/mail\">E-Mail</a> "
                        + "<a href=\"obnomex://article/share-native\">Teilen</a></p></body></html>\n").getBytes(StandardCharsets.UTF_8));
            }
            if (p == 1)
                toc.append("  <ad adPositionId=\"article1\"/>\n");
            if (p == pages)
                page.append("<p><a href=\"https://puzzle-host-a.example/kreuzwortraetsel\">Kreuzworträtsel</a></p>\n");
            toc.append(" </page>\n");
            files.put("pages/page-" + p + ".html", page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
            files.put("pages/page-" + p + ".jpg", cover(90, 120, color, id + p, false));
        }
        files.put("content.xml", toc.append("</content>\n").toString().getBytes(StandardCharsets.UTF_8));
        files.put("css/styles-app.min.css", ".edition-view { font-family: serif; }\n".getBytes(StandardCharsets.UTF_8));
        return files;
    }

    private static final String[] AUTHORS = {"Anna Beispiel", "Bernd Muster", "Clara Probe"};

    /** The article view's HTML template (app data "avTemplateZipAndroidUrl"): the {{key}}s PdfArticleJsonHtmlLoader fills. */
    private static final String AV_TEMPLATE = "<html><head><meta charset=\"utf-8\"></head><body><p class=\"ressort\">{{category}}</p>"
            + "<h1>{{title}}</h1><h2>{{subtitle}}</h2><p class=\"author\">{{author}}</p><div class=\"body\">{{body}}</div>"
            + "<p class=\"issue\">{{issueTitle}}, {{issueReleaseDate}}, Seite {{pageNum}}</p></body></html>";

    /**
     * The media.zip of an e-paper issue with "flagHasMedia" (unpacked into the issue folder): media.json, the boxes on
     * each page by page number ("1", "2", ...; x, y, width, height in the 1024x768 space PdfMedia maps onto the page):
     * two "article_json" boxes per page (articleId {id}-{page}-{n}, documentId, content: title, subtitle, body,
     * author, category); page 1 also a "video" (video-1.mp4), a "url" (the deeplink to the first article of page 2),
     * an "html5" box (html5-1.zip, unpacked to html5-1_zip/index.html) and a "pdf_page" link to page 3.
     */
    static Map<String, byte[]> media(int id, String name, int pages) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (int p = 1; p <= pages; p++) {
            String ressort = RESSORTS[(p - 1) % RESSORTS.length];
            json.append(p == 1 ? "" : ",").append("\n\"").append(p).append("\": [");
            for (int a = 1; a <= 2; a++) {
                String headline = ressort + ": Artikel " + a + " der Seite " + p;
                json.append(a == 1 ? "" : ",").append("\n {\"media_type\": \"article_json\", \"x\": 20, \"y\": ")
                        .append(a == 1 ? 40 : 360).append(", \"width\": 500, \"height\": ").append(a == 1 ? 300 : 200)
                        .append(", \"page\": ").append(p).append(", \"articleId\": \"").append(id).append('-').append(p).append('-').append(a)
                        .append("\", \"documentId\": ").append(id).append(", \"content\": {\"title\": \"").append(headline)
                        .append("\", \"subtitle\": \"Unterzeile ").append(a).append("\", \"body\": \"<p>Text von Artikel ").append(a)
                        .append(" der Seite ").append(p).append(" aus ").append(name).append(".</p>\", \"author\": \"")
                        .append(AUTHORS[a - 1]).append("\", \"category\": \"").append(ressort).append("\"}}");
            }
            if (p == 1)
                json.append(",\n {\"media_type\": \"video\", \"x\": 20, \"y\": 580, \"width\": 150, \"height\": 100, \"page\": 1, \"media_source\": \"video-1.mp4\"}")
                        .append(",\n {\"media_type\": \"url\", \"x\": 190, \"y\": 580, \"width\": 150, \"height\": 100, \"page\": 1, \"media_source\": \"obnomex://open/issue/")
                        .append(id).append("/article/").append(id).append("-2-1\"}")
                        .append(",\n {\"media_type\": \"html5\", \"x\": 360, \"y\": 580, \"width\": 150, \"height\": 100, \"page\": 1, \"media_source\": \"html5-1.zip\"}")
                        .append(",\n {\"media_type\": \"pdf_page\", \"x\": 20, \"y\": 700, \"width\": 500, \"height\": 50, \"page\": 1, \"goToPage\": 3}");
            json.append("]");
        }
        Map<String, byte[]> files = new java.util.LinkedHashMap<>();
        files.put("media.json", json.append("\n}\n").toString().getBytes(StandardCharsets.UTF_8));
        files.put("html5-1.zip", zip("index.html", ("<html><body><h1>" + xml(name) + "</h1><p>HTML5-Box der Seite 1</p></body></html>\n")
                .getBytes(StandardCharsets.UTF_8)));
        // an MP4 file's "ftyp" box and an empty "mdat": a video file without frames, which the video link hands on
        files.put("video-1.mp4", new byte[]{0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 0, 0, 0, 8, 'm', 'd', 'a', 't'});
        return files;
    }

    private static final Pattern P_HTML_PAGE_FILE = Pattern.compile("pages/page-(\\d+)\\..*|articles/\\d+-(\\d+)-\\d+\\.html");

    /**
     * The page zips of a page-by-page HTML issue, by page number: page N's html, picture and articles; page 1's
     * also content.xml and the stylesheet (the reader's pages map reads content.xml).
     */
    static Map<Integer, Map<String, byte[]>> htmlPages(Map<String, byte[]> issue) {
        Map<Integer, Map<String, byte[]>> parts = new java.util.TreeMap<>();
        for (Map.Entry<String, byte[]> e : issue.entrySet()) {
            Matcher m = P_HTML_PAGE_FILE.matcher(e.getKey());
            int page = !m.matches() ? 1 : Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2));
            parts.computeIfAbsent(page, p -> new java.util.LinkedHashMap<>()).put(e.getKey(), e.getValue());
        }
        return parts;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** The PagesMap.json of a page-by-page issue: page N is the file N.pdf, which page-N.zip brings. */
    private static byte[] pagesMap(int pages) {
        StringBuilder b = new StringBuilder("{\"pages\":[");
        for (int p = 1; p <= pages; p++)
            b.append(p == 1 ? "" : ",").append("{\"page\":").append(p).append(",\"file\":\"").append(p)
                    .append(".pdf\",\"width\":595,\"height\":842}");
        return b.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A PDF 1.4 file of pages {@code first..last} (of {@code total}), each with the title and its page number. */
    static byte[] pdf(String title, int first, int last, int total) {
        List<String> objs = new ArrayList<>();
        int pages = last - first + 1;
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++)
            kids.append(i == 0 ? "" : " ").append(4 + 2 * i).append(" 0 R");
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages; i++) {
            int page = first + i;
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            String text = "BT /F1 28 Tf 56 770 Td (" + escape(title) + ") Tj ET\n"
                    + "BT /F1 14 Tf 56 740 Td (Seite " + page + " von " + total + ") Tj ET\n"
                    + "BT /F1 11 Tf 56 700 Td (Beispielinhalt des lokalen Inhaltsservers.) Tj ET\n"
                    + "0.2 0.2 0.2 RG 56 690 m 539 690 l S\n";
            objs.add("<< /Length " + text.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "endstream");
        }
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.size()];
        for (int i = 0; i < objs.size(); i++) {
            offsets[i] = b.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            b.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = b.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        b.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets)
            b.append(String.format("%010d 00000 n \n", off));
        b.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The issue zip's entries: the PDF and, per page N of it, wordindex/N.json, the server word index the reader's
     * PdfServerWordIndexSearchProvider reads: {"pageWidth", "pageHeight", "words": [{"t", "x1", "y1", "x2", "y2"}]},
     * a word's rect in PDF points (y from the page's bottom), words in reading order. The words are those that
     * {@link #pdf} writes on the page, their widths taken as half the font size per character.
     */
    private static Map<String, byte[]> withWordIndex(String entry, byte[] pdf, String title, int total) {
        Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        entries.put(entry, pdf);
        for (int page = 1; page <= total; page++) {
            StringBuilder words = new StringBuilder();
            String[] lines = {title, "Seite " + page + " von " + total, "Beispielinhalt des lokalen Inhaltsservers."};
            int[] sizes = {28, 14, 11};
            int[] ys = {770, 740, 700};
            for (int l = 0; l < lines.length; l++) {
                float x = 56;
                for (String word : lines[l].split(" ")) {
                    float w = word.length() * sizes[l] / 2f;
                    words.append(words.length() == 0 ? "" : ",").append("{\"t\":\"").append(word.replace("\\", "\\\\").replace("\"", "\\\""))
                            .append("\",\"x1\":\"").append(x).append("\",\"y1\":\"").append(ys[l] - sizes[l] / 5f)
                            .append("\",\"x2\":\"").append(x + w).append("\",\"y2\":\"").append(ys[l] + sizes[l] * 0.75f).append("\"}");
                    x += w + sizes[l] / 4f;
                }
            }
            entries.put("wordindex/" + page + ".json", ("{\"pageWidth\":595,\"pageHeight\":842,\"words\":[" + words + "]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return entries;
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\')
                b.append('\\');
            b.append(c < 256 ? c : '?');
        }
        return b.toString();
    }

    private static byte[] zip(String entry, byte[] content) throws IOException {
        return zip(Map.of(entry, content));
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry e = new ZipEntry(entry.getKey());
                e.setTime(ZIP_TIME);
                z.putNextEntry(e);
                z.write(entry.getValue());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, byte[] b) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }
}

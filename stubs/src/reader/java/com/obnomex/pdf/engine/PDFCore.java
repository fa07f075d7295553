// Stand-in for the native PDF renderer binding (com.obnomex.pdf.engine.PDFCore): placeholder pages, no text.
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obnomex.pdf.components.search.PdfTextSearchListener;
import com.obnomex.pdf.components.search.PdfTextSearchResult;
import com.obnomex.pdf.components.search.PdfTextSearchTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * STAND-IN for the native PDF renderer binding (the real one is a native library that is not part
 * of this project). It opens a PDF file, reads its page count and page sizes from the file's page
 * tree (/Count, /Kids, /MediaBox; plain text parsing of its objects, also of those in compressed
 * object streams; no rendering library) and "renders" a page or a tile of it as a placeholder: a
 * white page with a border and its page number. Text search is offered and finds nothing. The
 * native memory limit (maxMemMB) is kept but not used.
 */
public class PDFCore implements PdfLib {

    /** Size in points of a page whose size the file does not give (A4). */
    protected static final float DEFAULT_PAGE_WIDTH = 595f;
    protected static final float DEFAULT_PAGE_HEIGHT = 842f;

    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PAGES = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern OBJ_STM = Pattern.compile("/Type\\s*/ObjStm\\b");
    private static final Pattern N = Pattern.compile("/N\\s+(\\d+)");
    private static final Pattern FIRST = Pattern.compile("/First\\s+(\\d+)");
    private static final Pattern TYPE_PAGES = Pattern.compile("/Type\\s*/Pages\\b");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");

    protected final String mPath;
    protected final int mMaxMemMB;
    protected PdfRawPage[] mPages = new PdfRawPage[0];
    protected volatile int mSelectedPageIdx = -1;
    private SearchTask mCurrScan;

    /**
     * @param path     the PDF file, or a directory holding it
     * @param maxMemMB memory limit of the native document
     */
    public PDFCore(String path, int maxMemMB) {
        mPath = path;
        mMaxMemMB = maxMemMB;
    }

    @Override
    public boolean load() {
        try {
            File f = new File(mPath);
            if (f.isDirectory())
                f = findPdfFile(f);
            if (f == null || !f.isFile())
                return false;
            mPages = createPages(readPageSizes(f));
            return mPages.length > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void closeFile(boolean finalClose) {
        cancel();
        mPages = new PdfRawPage[0];
    }

    @Override
    public void render(int rawPageIdx, Bitmap bitmap, int pageWidth, int pageHeight, int left, int top, int width, int height) {
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-left, -top);
        canvas.clipRect(left, top, left + width, top + height);
        canvas.drawColor(Color.LTGRAY);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, pageWidth, pageHeight, paint);

        float border = Math.max(1f, Math.min(pageWidth, pageHeight) / 100f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(border / 2, border / 2, pageWidth - border / 2, pageHeight - border / 2, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(8f, Math.min(pageWidth, pageHeight) / 6f));
        canvas.drawText(getPageLabel(rawPageIdx), pageWidth / 2f, (pageHeight + paint.getTextSize() / 2f) / 2f, paint);
    }

    /**
     * The number drawn on a placeholder page.
     */
    protected String getPageLabel(int rawPageIdx) {
        return String.valueOf(rawPageIdx + 1);
    }

    @Override
    public void selectPageHint(int rawPageIdx) {
        mSelectedPageIdx = rawPageIdx;
    }

    @Override
    public int getPageCount() {
        return mPages.length;
    }

    @Override
    public PdfRawPage getPage(int rawPageIdx) {
        PdfRawPage[] pages = mPages;
        if (rawPageIdx < 0 || rawPageIdx >= pages.length)
            return null;
        return pages[rawPageIdx];
    }

    @Override
    public PdfRawPage[] getAllPages() {
        return mPages;
    }

    @Override
    public File getPdfDir() {
        File f = new File(mPath);
        return f.isDirectory() ? f : f.getParentFile();
    }

    @Override
    public String getPdfFilePath() {
        return mPath;
    }

    //**********************************
    // Text search: finds nothing
    //**********************************
    @Override
    public void cancel() {
        if (mCurrScan != null) {
            mCurrScan.cancel();
            mCurrScan = null;
        }
    }

    @Override
    public boolean isSearchAvailable() {
        return true;
    }

    @Override
    public List<PdfTextSearchResult> scanPage(int pageIndex, String searchText) {
        return new ArrayList<PdfTextSearchResult>();
    }

    @Override
    public PdfTextSearchTask searchText(String searchText, PdfTextSearchListener listener) {
        cancel();
        return mCurrScan = new SearchTask(searchText, listener);
    }

    /**
     * Scans the pages one after the other on its own thread, telling the listener as it goes.
     */
    private final class SearchTask extends Thread implements PdfTextSearchTask {

        private final ArrayList<PdfTextSearchResult> results = new ArrayList<PdfTextSearchResult>();
        private final String searchPhrase;
        private volatile PdfTextSearchListener listener;
        private volatile boolean cancelled = false;
        private volatile boolean completed = false;

        SearchTask(String searchText, PdfTextSearchListener listener) {
            searchPhrase = searchText;
            this.listener = listener;
            start();
        }

        @Override
        public void run() {
            PdfRawPage[] pages = getAllPages();
            for (int i = 0; i < pages.length; i++) {
                if (cancelled)
                    return;
                if (listener != null)
                    listener.pdfTextSearchOnPageScan(this, pages[i], results);
                List<PdfTextSearchResult> pageResults = scanPage(i, searchPhrase);
                results.addAll(pageResults);
                if (listener != null && !cancelled)
                    listener.pdfTextSearchOnNewResults(this, pageResults, results);
            }
            completed = true;
            if (listener != null && !cancelled)
                listener.pdfTextSearchOnSearchCompleted(this, results);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public List<PdfTextSearchResult> getResults() {
            return results;
        }

        @Override
        public String getSearchPhrase() {
            return searchPhrase;
        }

        @Override
        public boolean isCompleted() {
            return completed;
        }

        @Override
        public void setListener(PdfTextSearchListener listener) {
            this.listener = listener;
        }
    }

    //**********************************
    // Pages
    //**********************************

    /**
     * Raw pages of the given sizes ({width, height} in points each), with the logical pages
     * counted on: a double page shows two.
     */
    protected static PdfRawPage[] createPages(List<float[]> sizes) {
        PdfRawPage[] pages = new PdfRawPage[sizes.size()];
        int logicalIdx = 0;
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new PdfRawPage(i, sizes.get(i)[0], sizes.get(i)[1], logicalIdx);
            logicalIdx += pages[i].getLogicalPageIdx().length;
        }
        return pages;
    }

    /**
     * @return the first PDF file (by name) in the directory, or null
     */
    protected static File findPdfFile(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return null;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(".pdf"))
                return f;
        }
        return null;
    }

    /**
     * Page sizes of a PDF file, in page order: the page tree is walked from the catalog's /Pages,
     * each page taking its own or its nearest parent's /MediaBox. When the tree cannot be walked
     * the file gives the largest /Count pages, all of the first /MediaBox found (or A4).
     */
    protected static List<float[]> readPageSizes(File pdfFile) throws IOException {
        String text = new String(readFile(pdfFile), StandardCharsets.ISO_8859_1);

        Map<Integer, String> objects = new HashMap<Integer, String>();
        Matcher m = OBJ.matcher(text);
        while (m.find()) {
            String body = m.group(2);
            int stream = body.indexOf("stream");
            String dict = stream >= 0 ? body.substring(0, stream) : body;
            objects.put(Integer.parseInt(m.group(1)), dict);
            if (stream >= 0 && OBJ_STM.matcher(dict).find())
                addStreamObjects(objects, dict, body.substring(stream + "stream".length()));
        }

        List<float[]> sizes = new ArrayList<float[]>();
        try {
            Integer root = lastRef(ROOT, text);
            Integer pagesRoot = root == null || !objects.containsKey(root) ? null : lastRef(PAGES, objects.get(root));
            if (pagesRoot != null) {
                addPages(objects, pagesRoot, null, sizes, 0);
                if (!sizes.isEmpty())
                    return sizes;
            }
        } catch (IllegalStateException e) {
            // not a walkable page tree: fall back below
        }

        sizes.clear();
        int count = 0;
        Matcher c = COUNT.matcher(text);
        while (c.find())
            count = Math.max(count, Integer.parseInt(c.group(1)));
        float[] box = mediaBox(text);
        if (box == null)
            box = new float[]{DEFAULT_PAGE_WIDTH, DEFAULT_PAGE_HEIGHT};
        for (int i = 0; i < count; i++)
            sizes.add(box);
        return sizes;
    }

    private static void addPages(Map<Integer, String> objects, int objNo, float[] inheritedBox, List<float[]> sizes, int depth) {
        String dict = objects.get(objNo);
        if (dict == null || depth > 32)
            throw new IllegalStateException("page tree object " + objNo);
        float[] box = mediaBox(dict);
        if (box == null)
            box = inheritedBox;
        if (TYPE_PAGES.matcher(dict).find()) {
            Matcher kids = KIDS.matcher(dict);
            if (!kids.find())
                throw new IllegalStateException("no /Kids in " + objNo);
            Matcher ref = REF.matcher(kids.group(1));
            while (ref.find())
                addPages(objects, Integer.parseInt(ref.group(1)), box, sizes, depth + 1);
        } else {
            sizes.add(box != null ? box : new float[]{DEFAULT_PAGE_WIDTH, DEFAULT_PAGE_HEIGHT});
        }
    }

    /**
     * Adds the objects of a (Flate compressed) object stream: its header gives each object's
     * number and offset after /First.
     */
    private static void addStreamObjects(Map<Integer, String> objects, String dict, String stream) {
        Matcher n = N.matcher(dict);
        Matcher first = FIRST.matcher(dict);
        int end = stream.lastIndexOf("endstream");
        if (!dict.contains("/FlateDecode") || !n.find() || !first.find() || end < 0)
            return;
        int start = stream.startsWith("\r\n") ? 2 : (stream.startsWith("\n") || stream.startsWith("\r")) ? 1 : 0;
        String data;
        try {
            data = new String(inflate(stream.substring(start, end).getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1);
        } catch (DataFormatException e) {
            return;
        }
        int count = Integer.parseInt(n.group(1));
        int firstOffset = Integer.parseInt(first.group(1));
        String[] header = data.substring(0, Math.min(firstOffset, data.length())).trim().split("\\s+");
        for (int i = 0; i < count && 2 * i + 1 < header.length; i++) {
            int from = firstOffset + Integer.parseInt(header[2 * i + 1]);
            int to = 2 * i + 3 < header.length ? firstOffset + Integer.parseInt(header[2 * i + 3]) : data.length();
            if (from <= to && to <= data.length())
                objects.put(Integer.parseInt(header[2 * i]), data.substring(from, to));
        }
    }

    private static byte[] inflate(byte[] compressed) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length * 4);
        byte[] buf = new byte[64 * 1024];
        while (!inflater.finished()) {
            int len = inflater.inflate(buf);
            if (len == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                break;
            out.write(buf, 0, len);
        }
        inflater.end();
        return out.toByteArray();
    }

    private static Integer lastRef(Pattern p, String text) {
        Integer found = null;
        Matcher m = p.matcher(text);
        while (m.find())
            found = Integer.parseInt(m.group(1));
        return found;
    }

    /**
     * @return {width, height} of the first /MediaBox in the text, or null
     */
    private static float[] mediaBox(String text) {
        Matcher m = MEDIA_BOX.matcher(text);
        if (!m.find())
            return null;
        float w = Math.abs(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1)));
        float h = Math.abs(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)));
        return new float[]{w, h};
    }

    private static byte[] readFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) f.length());
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}

package com.obnomex.p4p.model;

import com.google.gson.stream.JsonReader;
import com.obnomex.p4p.core.P4PDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * All groups ("pdfPlaces") of the app with their issues, loaded from the app data's
 * "pubPdfPlacesJSONZIP": a zip whose first entry is this JSON (UTF-8), read as a stream:
 * <pre>
 * { "groups": [ GROUP, ... ],          main groups on sale
 *   "eolGroups": [ GROUP, ... ] }      groups no longer published ("end of life")
 * GROUP = { "id": 1, "name": "F.A.Z.", "order": 0, "localEdition": false, "coverVersion": "1",
 *   "avTemplateUrl": url, "avTemplateModified": "yyyy-MM-dd HH:mm:ss",
 *   "properties": { "uniqueKey", "probeAboDays", "pagesReview", "flagPageByPageDownload",
 *     "flagPageByPageHtmlDownload", "externalAboId", "tags", "publisher", "printAboIds": [..],
 *     "flagSendPageViaEmail", "flagPdfPortrait50Zoom", "flagPdfLandscape50Zoom" },
 *   "products": [ { "productId", "available", "subscriptionPeriod", "sapId", "webprice" } ],
 *   "documents": [ DOCUMENT, ... ],
 *   "subGroups": [ GROUP, ... ] }
 * DOCUMENT = { "id": 100, "name": "F.A.Z. 16.12.2026", "releaseDate": "2026-12-16 00:00:00" (GMT),
 *   "parentId": -1, "filetype": "pdf"|"html", "fileVersion": "1", "file": "100.zip", "size": bytes,
 *   "zips": {..} (optional variants), "previewFile": "100.preview.zip", "pagesCount": 24,
 *   "flagPageByPage": false, "flagHasMedia": false, "onAkamai": false, "coverVersion": "1",
 *   "positionId": -1, "products": [ { "productId", "available" } ] }
 * </pre>
 * The zips are served at the app data's zip url template (pdfplace/{group}/files/{issue}/{file}),
 * pages of a page-by-page issue as {@link Issue#PAGE_ZIP_FILE_PATTERN}.
 */
public class PdfPlaces extends P4PDataSource.DataSourceObject {

    private final List<Group> mGroups = new ArrayList<>();
    private final List<Group> mEolGroups = new ArrayList<>();
    private final List<Issue> mAllDocs = new ArrayList<>();

    public PdfPlaces() {
    }

    @Override
    public void loadStateFromOriginalStream(long streamLength, InputStream inputStream) throws IOException {
        ZipInputStream zis = new ZipInputStream(inputStream);
        ZipEntry ze = zis.getNextEntry();
        if (ze == null)
            throw new IOException("empty pdf places zip");
        parse(new JsonReader(new InputStreamReader(zis, "UTF-8")));
        // read to the end, so a copy of the stream (the cache) gets the whole zip
        byte[] buf = new byte[8192];
        while (zis.getNextEntry() != null)
            while (zis.read(buf) >= 0) ;
        while (inputStream.read(buf) >= 0) ;
    }

    void parse(JsonReader reader) throws IOException {
        mGroups.clear();
        mEolGroups.clear();
        mAllDocs.clear();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("groups") || name.equals("eolGroups")) {
                List<Group> target = name.equals("groups") ? mGroups : mEolGroups;
                reader.beginArray();
                while (reader.hasNext())
                    target.add(Group.fromGSON(reader, null));
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        for (Group g : mGroups)
            collectDocs(g);
        Collections.sort(mAllDocs, Sort.Issues.BY_RELEASE_DATE);
    }

    private void collectDocs(Group g) {
        mAllDocs.addAll(g.getDocuments());
        for (Group sub : g.getSubGroups())
            collectDocs(sub);
    }

    /**
     * @return the main groups on sale (sub groups hang below them)
     */
    public List<Group> getGroups() {
        return mGroups;
    }

    /**
     * @return the issues of all groups on sale and their sub groups, newest first
     */
    public List<Issue> getAllDocs() {
        return mAllDocs;
    }

    /**
     * A main or sub group on sale.
     */
    public Group findGroupById(int id) {
        return findIn(mGroups, id);
    }

    public Group findMainGroupById(int id) {
        for (Group g : mGroups)
            if (g.getGroupId() == id)
                return g;
        return null;
    }

    public Group findEolGroupById(int id) {
        return findIn(mEolGroups, id);
    }

    private static Group findIn(List<Group> groups, int id) {
        for (Group g : groups) {
            if (g.getGroupId() == id)
                return g;
            Group sub = findIn(g.getSubGroups(), id);
            if (sub != null)
                return sub;
        }
        return null;
    }

    public Issue findDocumentById(int id) {
        for (Issue i : mAllDocs)
            if (i.getId() == id)
                return i;
        return null;
    }

    public List<Group> findGroupsWithProduct(String productId) {
        List<Group> res = new ArrayList<>();
        collectWithProduct(mGroups, productId, res);
        return res;
    }

    private static void collectWithProduct(List<Group> groups, String productId, List<Group> res) {
        for (Group g : groups) {
            if (g.hasProduct(productId))
                res.add(g);
            collectWithProduct(g.getSubGroups(), productId, res);
        }
    }

    /**
     * The product of that id in any group, or null.
     */
    public AboProduct findAboProduct(String productId) {
        List<Group> groups = findGroupsWithProduct(productId);
        return groups.isEmpty() ? null : groups.get(0).getAboProductById(productId);
    }
}

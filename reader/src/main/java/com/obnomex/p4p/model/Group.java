/*
 * Models one publication group from the pdf places JSON, read with gson's streaming JsonReader.
 * fromGSON walks one object and fills the scalar fields and Properties. It reads documents and sub
 * groups recursively in place, but keeps products as JSON text and parses them only after the
 * object is closed. Documents are sorted with Sort.Issues.BY_RELEASE_DATE, and the lookups treat
 * index 0 as the newest issue: latest issue, date search, cover and cover version. Sub groups
 * point to their parent, and several getters fall back to it. Static helpers convert between
 * groups and ids through the app state's current pdf places.
 */
package com.obnomex.p4p.model;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A "pdfPlace": a publication (e.g. a newspaper) with its issues ("documents"), the products that
 * give access to it, and its sub groups (e.g. regional editions, supplements). Read from the pdf
 * places JSON by {@link PdfPlaces}; see there for the format.
 */
public class Group {

    private int mGroupId;
    private String mName;
    /**
     * -1 marks a main group. fromGSON copies the parent's id here, and sets it again once the
     * parent's whole object has been read.
     */
    private int mParentGroupId = -1;
    private Group mParentGroup;
    private int mOrder;
    private boolean mLocalEdition;
    private String mCoverVersion;
    private String mAvTemplateUrl;
    private String mAvTemplateModified;
    private Properties mProperties = new Properties();
    private final List<Group> mSubGroups = new ArrayList<>();
    private final List<Issue> mDocuments = new ArrayList<>();
    private final List<AboProduct> mProducts = new ArrayList<>();

    /**
     * Gives a group with only an id and a name: no parent, documents, products or templates. Issue
     * builds one when a stored issue's group id is not in the current pdf places.
     */
    public static Group createWithData(int id, String name) {
        Group g = new Group();
        g.mGroupId = id;
        g.mName = name;
        return g;
    }

    /**
     * The groups of the current pdf places with these ids (ids not found are left out).
     */
    public static List<Group> convertFromIdsArrayList(List<Integer> ids) {
        // The result keeps the order of the ids. It is empty when the ids, the app state or its
        // pdf places are null.
        List<Group> res = new ArrayList<>();
        AppState state = App.get().getState();
        if (ids == null || state == null || state.getPdfPlaces() == null)
            return res;
        for (Integer id : ids) {
            Group g = state.getPdfPlaces().findGroupById(id);
            if (g != null)
                res.add(g);
        }
        return res;
    }

    /**
     * A null list gives an empty list. Each element must be non-null, since getGroupId is called
     * on it.
     */
    public static ArrayList<Integer> convertToIdsArrayList(List<Group> groups) {
        ArrayList<Integer> res = new ArrayList<>();
        if (groups != null)
            for (Group g : groups)
                res.add(g.getGroupId());
        return res;
    }

    /**
     * Reads one group object and, recursively, its sub groups.
     */
    static Group fromGSON(JsonReader reader, Group parent) throws IOException {
        Group g = new Group();
        g.mParentGroup = parent;
        if (parent != null)
            g.mParentGroupId = parent.mGroupId;
        // products and documents may come before the group's properties: read them after
        List<JsonReaderCapture> deferredProducts = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // An explicit JSON null is skipped, so the field keeps its default, e.g. an empty
            // Properties or no cover version.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case "id":
                    g.mGroupId = reader.nextInt();
                    break;
                case "name":
                    g.mName = reader.nextString();
                    break;
                case "order":
                    g.mOrder = reader.nextInt();
                    break;
                case "localEdition":
                    g.mLocalEdition = reader.nextBoolean();
                    break;
                case "coverVersion":
                    g.mCoverVersion = reader.nextString();
                    break;
                case "avTemplateUrl":
                    g.mAvTemplateUrl = reader.nextString();
                    break;
                case "avTemplateModified":
                    g.mAvTemplateModified = reader.nextString();
                    break;
                case "properties":
                    g.mProperties = Properties.fromGSON(reader);
                    break;
                case "products":
                    // Copying the array as text lets it be parsed after endObject. By then id and
                    // properties are set, whatever the key order of the object.
                    deferredProducts.add(JsonReaderCapture.read(reader));
                    break;
                case "documents":
                    reader.beginArray();
                    while (reader.hasNext())
                        g.mDocuments.add(Issue.fromGSON(reader, g));
                    reader.endArray();
                    break;
                case "subGroups":
                    reader.beginArray();
                    while (reader.hasNext())
                        g.mSubGroups.add(fromGSON(reader, g));
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        // Runs after the whole object is read, so each sub group holds the real parent id, e.g. 5
        // and not 0.
        for (Group s : g.mSubGroups)
            s.mParentGroupId = g.mGroupId;
        for (JsonReaderCapture c : deferredProducts) {
            JsonReader r = c.reader();
            r.beginArray();
            while (r.hasNext()) {
                AboProduct p = AboProduct.fromGSON(r, g);
                // Products that AboProduct reads as INVALID are dropped, so the product getters
                // never see them.
                if (p.getType() != AboProduct.TYPE.INVALID)
                    g.mProducts.add(p);
            }
            r.endArray();
        }
        // newest first
        Collections.sort(g.mDocuments, Sort.Issues.BY_RELEASE_DATE);
        return g;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public String getName() {
        return mName;
    }

    /**
     * "Parent - Name" for a sub group, else the name.
     */
    public String getFullName() {
        // E.g. a sub group "Sport" of parent "Daily" gives "Daily - Sport". A main group gives
        // just its name.
        return mParentGroup != null ? mParentGroup.getName() + " - " + mName : mName;
    }

    /**
     * The position the server gives the group in lists (lower first).
     */
    public int getOrder() {
        return mOrder;
    }

    public List<Group> getSubGroups() {
        return mSubGroups;
    }

    public Group getParentGroup() {
        return mParentGroup;
    }

    /**
     * @return the parent's id, -1 for a main group
     */
    public int getParentGroupId() {
        return mParentGroupId;
    }

    public Group getParentGroupOrSelf() {
        return mParentGroup != null ? mParentGroup : this;
    }

    /**
     * E.g. sub group 12 under parent 5 gives 5, and main group 5 also gives 5.
     */
    public int getParentGroupIdOrSelfId() {
        return mParentGroupId >= 0 ? mParentGroupId : mGroupId;
    }

    public Properties getProperties() {
        return mProperties;
    }

    public boolean isLocalEdition() {
        return mLocalEdition;
    }

    /*
     * Documents (newest first)
     */
    public List<Issue> getDocuments() {
        return mDocuments;
    }

    public Issue getLatestDoc() {
        // Null when the group has no documents. Otherwise index 0, the newest by the sort in
        // fromGSON.
        return mDocuments.isEmpty() ? null : mDocuments.get(0);
    }

    public Issue getDocumentById(int id) {
        for (Issue i : mDocuments)
            if (i.getId() == id)
                return i;
        return null;
    }

    /**
     * The first issue released on the same day (GMT) as the date.
     */
    public Issue getDocumentByDate(Date date) {
        // Scans in list order, so among several issues of one day the first listed wins.
        if (date == null)
            return null;
        for (Issue i : mDocuments)
            if (sameDay(i.getReleaseDateFull(), date))
                return i;
        return null;
    }

    public List<Issue> getAllDocumentsByDate(Date date) {
        List<Issue> res = new ArrayList<>();
        if (date == null)
            return res;
        for (Issue i : mDocuments)
            if (sameDay(i.getReleaseDateFull(), date))
                res.add(i);
        return res;
    }

    /**
     * The issue of that day, else the newest one released before it.
     */
    public Issue getDocumentByDateOrClosestBefore(Date date) {
        Issue same = getDocumentByDate(date);
        if (same != null)
            return same;
        // Since the list runs newest first, the first issue older than the date is the closest one
        // before it.
        for (Issue i : mDocuments) // newest first
            if (i.getReleaseDateFull().before(date))
                return i;
        return null;
    }

    /**
     * The issue of that day, else the oldest one released after it.
     */
    public Issue getDocumentByDateOrClosestAfter(Date date) {
        Issue same = getDocumentByDate(date);
        if (same != null)
            return same;
        Issue res = null;
        // Each later match overwrites res. Going from newest to oldest, the last match is the
        // oldest issue after the date, which is the closest one.
        for (Issue i : mDocuments)
            if (i.getReleaseDateFull().after(date))
                res = i;
        return res;
    }

    private static boolean sameDay(Date a, Date b) {
        if (a == null || b == null)
            return false;
        // Dividing epoch milliseconds by the day length gives the GMT day number. E.g. 86,399,999
        // ms gives day 0 and 86,400,000 ms gives day 1, so one millisecond apart can be different
        // days.
        final long day = 24L * 3600 * 1000;
        return a.getTime() / day == b.getTime() / day;
    }

    /**
     * The issue a single-purchase product of this group is for: the issue that offers the product
     * itself, else the issue whose release date the entitled product id names.
     */
    public Issue getDocumentForProduct(AboProduct product) {
        if (product == null)
            return null;
        // The first try looks for an issue whose own available single purchase has the same id.
        Issue i = getDocumentWithSinglePurchaseProduct(product);
        if (i != null)
            return i;
        // AboProduct derives a release date from the product id. When it gives none, the result is
        // null.
        Date release = AboProduct.getReleaseDateForEntitledProduct(product.getProductId());
        return release != null ? getDocumentByDate(release) : null;
    }

    public Issue getDocumentWithSinglePurchaseProduct(AboProduct product) {
        if (product == null)
            return null;
        for (Issue i : mDocuments) {
            AboProduct p = i.getSinglePurchaseProductAvailablePerDoc();
            // Ids are compared ignoring case, as in getAboProductById.
            if (p != null && p.getProductId().equalsIgnoreCase(product.getProductId()))
                return i;
        }
        return null;
    }

    /*
     * Products
     */
    public List<AboProduct> getProducts() {
        return mProducts;
    }

    public AboProduct getAboProductById(String productId) {
        if (productId == null)
            return null;
        // Matches ignore case, and the first match in server order wins. A null id gives null.
        for (AboProduct p : mProducts)
            if (productId.equalsIgnoreCase(p.getProductId()))
                return p;
        return null;
    }

    public boolean hasProduct(String productId) {
        return getAboProductById(productId) != null;
    }

    /**
     * @param onlyAvailable only a product that is offered now
     */
    public AboProduct getProbeAboProduct(boolean onlyAvailable) {
        // Returns the first probe abo in server order. With onlyAvailable false, a product not
        // offered now may be returned.
        for (AboProduct p : mProducts)
            if (p.getType() == AboProduct.TYPE.PROBE_ABO && (!onlyAvailable || p.isAvailable()))
                return p;
        return null;
    }

    /**
     * The group's single-purchase product (for its own or its parent's issues).
     */
    public AboProduct getSinglePurchaseProduct() {
        // Free issue products are skipped. The search then goes up the parent chain, so a sub
        // group can use its parent's product; a main group without one gives null.
        for (AboProduct p : mProducts)
            if (p.getType() == AboProduct.TYPE.SINGLE_PURCHASE && !p.isFreeIssueProduct())
                return p;
        if (mParentGroup != null)
            return mParentGroup.getSinglePurchaseProduct();
        return null;
    }

    /*
     * Covers and templates
     */
    public String getCoverUrl(boolean big) {
        // Taken from the latest issue; null when there are no documents.
        Issue latest = getLatestDoc();
        return latest != null ? latest.getCoverUrl(big) : null;
    }

    public String getCoverVersion() {
        // The group's own coverVersion comes first, else the latest issue's.
        if (mCoverVersion != null)
            return mCoverVersion;
        Issue latest = getLatestDoc();
        return latest != null ? latest.getCoverVersion() : null;
    }

    public String getAvTemplateUrl() {
        return mAvTemplateUrl;
    }

    public String getAvTemplateModifiedString() {
        return mAvTemplateModified;
    }

    /**
     * The article-view template of this group, or null when it uses the app's default.
     */
    public AvTemplateModel.AvTemplateFileResource getGroupSpecificAvTemplate() {
        // An empty or null url means no own template. An error from the constructor also gives
        // null, so getAvTemplate falls back to the default.
        if (mAvTemplateUrl == null || mAvTemplateUrl.length() == 0)
            return null;
        try {
            return new AvTemplateModel.AvTemplateFileResource(this);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The group's own template, else the app's default one.
     */
    public AvTemplateModel.AvTemplateFileResource getAvTemplate() {
        AvTemplateModel.AvTemplateFileResource own = getGroupSpecificAvTemplate();
        if (own != null)
            return own;
        AppState state = App.get().getState();
        // Null when the app state or its app data is not loaded.
        return state != null && state.getP4PAppData() != null ? state.getP4PAppData().getDefaultAvTemplate() : null;
    }

    @Override
    public String toString() {
        return "Group{" + mGroupId + " " + mName + "}";
    }

    /**
     * The group's settings ("properties" of its JSON object).
     */
    public static class Properties {
        /**
         * The string fields start empty, so their getters return non-null when the JSON leaves
         * them out. externalAboId may stay null.
         */
        private String mUniqueKey = "";
        private int mProbeAboDays;
        private int mPagesReview;
        private boolean mFlagPageByPageDownload;
        private boolean mFlagPageByPageHtmlDownload;
        private String mExternalAboId;
        private String mTags = "";
        private String mPublisher = "";
        private List<String> mPrintAboIds = new ArrayList<>();
        private boolean mFlagSendPageViaEmail;
        private boolean mFlagPdfPortrait50Zoom;
        private boolean mFlagPdfLandscape50Zoom;

        static Properties fromGSON(JsonReader reader) throws IOException {
            Properties p = new Properties();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                switch (name) {
                    case "uniqueKey": p.mUniqueKey = reader.nextString(); break;
                    case "probeAboDays": p.mProbeAboDays = reader.nextInt(); break;
                    case "pagesReview": p.mPagesReview = reader.nextInt(); break;
                    case "flagPageByPageDownload": p.mFlagPageByPageDownload = reader.nextBoolean(); break;
                    case "flagPageByPageHtmlDownload": p.mFlagPageByPageHtmlDownload = reader.nextBoolean(); break;
                    case "externalAboId": p.mExternalAboId = reader.nextString(); break;
                    case "tags": p.mTags = reader.nextString(); break;
                    case "publisher": p.mPublisher = reader.nextString(); break;
                    // Each string is appended in array order to the list made at construction.
                    case "printAboIds":
                        reader.beginArray();
                        while (reader.hasNext())
                            p.mPrintAboIds.add(reader.nextString());
                        reader.endArray();
                        break;
                    case "flagSendPageViaEmail": p.mFlagSendPageViaEmail = reader.nextBoolean(); break;
                    case "flagPdfPortrait50Zoom": p.mFlagPdfPortrait50Zoom = reader.nextBoolean(); break;
                    case "flagPdfLandscape50Zoom": p.mFlagPdfLandscape50Zoom = reader.nextBoolean(); break;
                    default: reader.skipValue();
                }
            }
            reader.endObject();
            return p;
        }

        public String getUniqueKey() { return mUniqueKey; }
        public int getProbeAboDays() { return mProbeAboDays; }
        public int getPagesReview() { return mPagesReview; }
        public boolean getFlagPageByPageDownload() { return mFlagPageByPageDownload; }
        public boolean getFlagPageByPageHtmlDownload() { return mFlagPageByPageHtmlDownload; }
        public String getExternalAboId() { return mExternalAboId; }
        public String getTags() { return mTags; }
        public String getPublisher() { return mPublisher; }
        public List<String> getPrintAboIds() { return mPrintAboIds; }
        public boolean getFlagSendPageViaEmail() { return mFlagSendPageViaEmail; }
        public boolean getFlagPdfPortrait50Zoom() { return mFlagPdfPortrait50Zoom; }
        public boolean getFlagPdfLandscape50Zoom() { return mFlagPdfLandscape50Zoom; }
    }

    /**
     * A JSON value read ahead, to be parsed again later.
     */
    private static final class JsonReaderCapture {
        private final String mJson;

        private JsonReaderCapture(String json) {
            mJson = json;
        }

        static JsonReaderCapture read(JsonReader reader) throws IOException {
            // parseReader consumes the whole value from the shared reader, so the outer loop
            // continues at the next name. toString writes it back as compact JSON.
            return new JsonReaderCapture(com.google.gson.JsonParser.parseReader(reader).toString());
        }

        JsonReader reader() {
            // Each call builds a new reader over the stored text, so the capture can be parsed
            // more than once.
            return new JsonReader(new java.io.StringReader(mJson));
        }
    }
}

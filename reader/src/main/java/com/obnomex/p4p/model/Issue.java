/*
 * Models one issue of a group. It is built from the pdf places JSON by fromGSON, from the user
 * issues model's org.json form by fromUserIssuesModelJson, or from a versioned binary form by
 * deserialize. toUserIssuesModelJson and serialize write those last two forms. Server urls fill
 * the app data's zip url template with group id, issue id and a file name, and can be moved onto
 * the Akamai base. A static package policy picks the zip file and the pdf size. Dates are parsed
 * and formatted through one shared GMT SimpleDateFormat, locked on each use because that class
 * keeps mutable state.
 */
package com.obnomex.p4p.model;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.policies.storage.DefaultPdfDocumentZipPackagePolicy;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.PdfDocumentZipPackagePolicy;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "pdfDocument": one issue of a group. Its zips live on the server under the app data's zip
 * url template (pdfplace = group id, files = issue id); see {@link PdfPlaces} for the JSON.
 */
public class Issue {

    public static final String FILETYPE_PDF = "pdf";
    public static final String FILETYPE_HTML = "html";

    /**
     * The file name of the zip of page N of a page-by-page issue (String.format with the page).
     */
    public static final String PAGE_ZIP_FILE_PATTERN = "page-%d.zip";

    /**
     * Shared by every issue, so parseDate and getReleaseDateFullStr both synchronize on it.
     */
    private static final SimpleDateFormat RELEASE_DATE_FORMAT = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * serialize writes this first, and deserialize rejects any other value with an IOException.
     */
    private static final int SERIALIZE_VERSION = 1;

    /**
     * getPdfZipUrl and getPdfSize both go through this policy, so it decides which zip and which
     * size an issue uses.
     */
    private static PdfDocumentZipPackagePolicy sZipPackagePolicy = new DefaultPdfDocumentZipPackagePolicy();

    protected int mId;
    private Group mGroup;
    private String mName;
    private Date mReleaseDateFull;
    /**
     * -1 means the issue has no parent issue. See getParentIdOrSelfId.
     */
    private int mParentId = -1;
    private String mFiletype = FILETYPE_PDF;
    private String mFileVersion = "";
    private String mIssueZipDefault;
    private long mPdfSizeDefault;
    private String mIssueZips;
    private String mPreviewZip;
    private int mPagesCount;
    private boolean mFlagPageByPage;
    private boolean mFlagHasMedia;
    private boolean mOnAkamai;
    private String mCoverVersion = "";
    private int mPositionId = -1;
    private final List<AboProduct> mProducts = new ArrayList<>();

    private Issue() {
    }

    static Issue fromGSON(JsonReader reader, Group group) throws IOException {
        Issue i = new Issue();
        i.mGroup = group;
        // The products array is kept as text and parsed after endObject. AboProduct.fromGSON then
        // gets an issue whose id and release date are already set, whatever the key order.
        String products = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case "id": i.mId = reader.nextInt(); break;
                case "name": i.mName = reader.nextString(); break;
                case "releaseDate":
                    // A bad date is wrapped in IOException, so the whole document fails to parse,
                    // like any other read error.
                    try {
                        i.mReleaseDateFull = parseDate(reader.nextString());
                    } catch (ParseException e) {
                        throw new IOException(e);
                    }
                    break;
                case "parentId": i.mParentId = reader.nextInt(); break;
                case "filetype": i.mFiletype = reader.nextString(); break;
                case "fileVersion": i.mFileVersion = reader.nextString(); break;
                case "file": i.mIssueZipDefault = reader.nextString(); break;
                case "size": i.mPdfSizeDefault = reader.nextLong(); break;
                // The zip variants are not parsed here. They are kept as compact JSON text for the
                // package policy and the stored models.
                case "zips": i.mIssueZips = com.google.gson.JsonParser.parseReader(reader).toString(); break;
                case "previewFile": i.mPreviewZip = reader.nextString(); break;
                case "pagesCount": i.mPagesCount = reader.nextInt(); break;
                case "flagPageByPage": i.mFlagPageByPage = reader.nextBoolean(); break;
                case "flagHasMedia": i.mFlagHasMedia = reader.nextBoolean(); break;
                case "onAkamai": i.mOnAkamai = reader.nextBoolean(); break;
                case "coverVersion": i.mCoverVersion = reader.nextString(); break;
                case "positionId": i.mPositionId = reader.nextInt(); break;
                case "products": products = com.google.gson.JsonParser.parseReader(reader).toString(); break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
        // The release date is required because sorting, date lookups, serialize and the url and
        // format helpers depend on it.
        if (i.mReleaseDateFull == null)
            throw new IOException("document " + i.mId + " without releaseDate");
        if (products != null) {
            JsonReader r = new JsonReader(new java.io.StringReader(products));
            r.beginArray();
            while (r.hasNext())
                i.mProducts.add(AboProduct.fromGSON(r, i));
            r.endArray();
        }
        return i;
    }

    private static Date parseDate(String s) throws ParseException {
        synchronized (RELEASE_DATE_FORMAT) {
            return RELEASE_DATE_FORMAT.parse(s);
        }
    }

    /*
     * The user issues model keeps its issues as JSON (it outlives the pdf places they came from).
     */
    public JSONObject toUserIssuesModelJson() throws JSONException {
        // With org.json, putting a null value removes the key. A null name, file or preview file
        // is therefore left out and read back as null by optString.
        JSONObject j = new JSONObject();
        j.put("id", mId);
        j.put("groupId", mGroup.getGroupId());
        j.put("name", mName);
        j.put("releaseDate", getReleaseDateFullStr());
        j.put("parentId", mParentId);
        j.put("filetype", mFiletype);
        j.put("fileVersion", mFileVersion);
        j.put("file", mIssueZipDefault);
        j.put("size", mPdfSizeDefault);
        // zips are stored as a string holding JSON, not as a nested object.
        // fromUserIssuesModelJson reads them back with optString.
        if (mIssueZips != null)
            j.put("zips", mIssueZips);
        j.put("previewFile", mPreviewZip);
        j.put("pagesCount", mPagesCount);
        j.put("flagPageByPage", mFlagPageByPage);
        j.put("flagHasMedia", mFlagHasMedia);
        j.put("onAkamai", mOnAkamai);
        j.put("coverVersion", mCoverVersion);
        j.put("positionId", mPositionId);
        JSONArray products = new JSONArray();
        for (AboProduct p : mProducts) {
            JSONObject pj = p.toUserIsusesModelJson();
            // A product that gives no JSON is left out of the stored array.
            if (pj != null)
                products.put(pj);
        }
        j.put("products", products);
        return j;
    }

    /**
     * @return the issue, or null when its group is unknown or the JSON is broken
     */
    public static Issue fromUserIssuesModelJson(JSONObject j, PdfPlaces places) {
        try {
            Group group = places != null ? places.findGroupById(j.getInt("groupId")) : null;
            // If the group is no longer in the pdf places, an empty-named group with that id is
            // used, so the issue stays readable.
            if (group == null)
                group = Group.createWithData(j.getInt("groupId"), "");
            Issue i = new Issue();
            i.mGroup = group;
            i.mId = j.getInt("id");
            i.mName = j.optString("name", null);
            // A missing id, groupId or releaseDate, or an unparsable date, throws, and the catch
            // turns this into a null result.
            i.mReleaseDateFull = parseDate(j.getString("releaseDate"));
            i.mParentId = j.optInt("parentId", -1);
            i.mFiletype = j.optString("filetype", FILETYPE_PDF);
            i.mFileVersion = j.optString("fileVersion", "");
            i.mIssueZipDefault = j.optString("file", null);
            i.mPdfSizeDefault = j.optLong("size", 0);
            i.mIssueZips = j.optString("zips", null);
            i.mPreviewZip = j.optString("previewFile", null);
            i.mPagesCount = j.optInt("pagesCount", 0);
            i.mFlagPageByPage = j.optBoolean("flagPageByPage", false);
            i.mFlagHasMedia = j.optBoolean("flagHasMedia", false);
            i.mOnAkamai = j.optBoolean("onAkamai", false);
            i.mCoverVersion = j.optString("coverVersion", "");
            i.mPositionId = j.optInt("positionId", -1);
            JSONArray products = j.optJSONArray("products");
            if (products != null) {
                for (int k = 0; k < products.length(); k++) {
                    AboProduct p = AboProduct.fromUserIssuesModelJson(products.getJSONObject(k), i);
                    // A product entry that AboProduct cannot read gives null and is skipped. An
                    // entry that is not an object throws and makes the whole issue null.
                    if (p != null)
                        i.mProducts.add(p);
                }
            }
            return i;
        } catch (Throwable t) {
            return null;
        }
    }

    /*
     * Binary form of the legacy archive model.
     */
    public void serialize(DataOutput out) throws IOException {
        // Only some fields are written. Zips, preview file, media, Akamai, position and products
        // are not, so deserialize leaves them at their defaults.
        out.writeInt(SERIALIZE_VERSION);
        out.writeInt(mId);
        out.writeInt(mGroup.getGroupId());
        // writeUTF cannot take null, so null is written as "". deserialize turns an empty file
        // name back into null, but an empty name stays "".
        out.writeUTF(mName == null ? "" : mName);
        out.writeLong(mReleaseDateFull.getTime());
        out.writeInt(mParentId);
        out.writeUTF(mFiletype);
        out.writeUTF(mFileVersion);
        out.writeUTF(mIssueZipDefault == null ? "" : mIssueZipDefault);
        out.writeLong(mPdfSizeDefault);
        out.writeInt(mPagesCount);
        out.writeBoolean(mFlagPageByPage);
        out.writeUTF(mCoverVersion);
    }

    public static Issue deserialize(DataInput in) throws IOException {
        if (in.readInt() != SERIALIZE_VERSION)
            throw new IOException("unknown issue format");
        Issue i = new Issue();
        i.mId = in.readInt();
        int groupId = in.readInt();
        AppState state = App.get().getState();
        // The group is looked up in the pdf places current at read time. An unknown id gets a bare
        // group with that id.
        Group group = state != null && state.getPdfPlaces() != null ? state.getPdfPlaces().findGroupById(groupId) : null;
        i.mGroup = group != null ? group : Group.createWithData(groupId, "");
        i.mName = in.readUTF();
        i.mReleaseDateFull = new Date(in.readLong());
        i.mParentId = in.readInt();
        i.mFiletype = in.readUTF();
        i.mFileVersion = in.readUTF();
        i.mIssueZipDefault = in.readUTF();
        if (i.mIssueZipDefault.length() == 0)
            i.mIssueZipDefault = null;
        i.mPdfSizeDefault = in.readLong();
        i.mPagesCount = in.readInt();
        i.mFlagPageByPage = in.readBoolean();
        i.mCoverVersion = in.readUTF();
        return i;
    }

    public int getId() {
        return mId;
    }

    public Group getGroup() {
        return mGroup;
    }

    public int getGroupId() {
        return mGroup.getGroupId();
    }

    public String getName() {
        return mName;
    }

    public Date getReleaseDateFull() {
        return mReleaseDateFull;
    }

    public String getReleaseDateFullStr() {
        synchronized (RELEASE_DATE_FORMAT) {
            return RELEASE_DATE_FORMAT.format(mReleaseDateFull);
        }
    }

    /**
     * @return the id of the parent group's issue this one belongs to, -1 when none
     */
    public int getParentId() {
        return mParentId;
    }

    public int getParentIdOrSelfId() {
        // E.g. an issue 700 with parentId 650 gives 650. An issue with parentId -1 gives its own
        // id.
        return mParentId >= 0 ? mParentId : mId;
    }

    /**
     * @return "pdf", "html" or "epub"
     */
    public String getFiletype() {
        return mFiletype;
    }

    public boolean isTypePdf() {
        // The file type is compared ignoring case, so "PDF" also counts.
        return FILETYPE_PDF.equalsIgnoreCase(mFiletype);
    }

    public boolean isTypeHtml() {
        return FILETYPE_HTML.equalsIgnoreCase(mFiletype);
    }

    public String getFileVersion() {
        return mFileVersion;
    }

    public int getPagesCount() {
        return mPagesCount;
    }

    public boolean getFlagPageByPage() {
        return mFlagPageByPage;
    }

    public boolean getFlagHasMedia() {
        return mFlagHasMedia;
    }

    public boolean isOnAkamai() {
        return mOnAkamai;
    }

    public int getPositionId() {
        return mPositionId;
    }

    public String getCoverVersion() {
        return mCoverVersion;
    }

    public String getCoverUrl(boolean big) {
        // Assumes the app state and its app data are loaded. Otherwise this throws.
        return App.get().getState().getP4PAppData().genCoverUrl(big, getGroupId(), mId);
    }

    /*
     * Storage
     */
    public IssueDir getDir() {
        return App.get().getStoragePolicy().getIssueDirForDoc(this);
    }

    /**
     * The download directory's name: the issue id.
     */
    public String getDirName() {
        // E.g. issue 4711 downloads to "4711", and its preview to "4711.preview".
        return String.valueOf(mId);
    }

    public String getPreviewDirName() {
        return mId + ".preview";
    }

    /**
     * The event the issue's directories post on each change (with an IssueDirEvent).
     */
    public String getIssueDirUpdateEvent() {
        return "evIssueDirUpdate";
    }

    /**
     * The issue as the current pdf places list it, when its file version differs from the one this
     * issue's directory was downloaded with (the user may update it); else null.
     */
    public Issue getUpdatedIssue() {
        IssueDir dir = getDir();
        // Only a fully downloaded zip directory records the version it was downloaded with.
        if (!(dir instanceof ZipDir) || dir.getStatus() != IssueDir.READY)
            return null;
        AppState state = App.get().getState();
        Issue current = state != null && state.getPdfPlaces() != null ? state.getPdfPlaces().findDocumentById(mId) : null;
        String downloaded = ((ZipDir) dir).getVersion();
        // E.g. downloaded version "3" and listed version "4" return the listed issue. Equal
        // versions, no listed issue or no recorded version give null.
        if (current == null || downloaded == null || downloaded.equals(current.getFileVersion()))
            return null;
        return current;
    }

    /**
     * JSON of the issue's zip variants ({"default"|"phone": {packageType: {file, size}}}), or null.
     */
    public String getIssueZips() {
        return mIssueZips;
    }

    public String getIssueZipDefault() {
        return mIssueZipDefault;
    }

    public long getPdfSizeDefault() {
        return mPdfSizeDefault;
    }

    public long getPdfSize() {
        return sZipPackagePolicy.getPdfSize(this);
    }

    private String zipUrl(String fileName) {
        // String.format fills the template's placeholders in this order: group id, issue id, file
        // name.
        return String.format(App.get().getState().getP4PAppData().getZipUrlTemplate(), getGroupId(), mId, fileName);
    }

    /**
     * The url on the Akamai CDN for a url of the P4P server, null when the issue is not there.
     */
    private String akamaiUrl(String url) {
        if (!mOnAkamai || url == null)
            return null;
        String akamai = App.get().getState().getP4PAppData().getAkamaiUrl();
        String base = App.get().getAppInitPolicy().getP4PBaseUrl();
        // The rebase needs a non-empty Akamai base and a url that starts with the P4P base. E.g.
        // base B plus "x/y.zip" becomes the Akamai base plus "x/y.zip".
        if (akamai == null || akamai.length() == 0 || !url.startsWith(base))
            return null;
        return akamai + url.substring(base.length());
    }

    public String getPdfZipUrl() {
        return zipUrl(sZipPackagePolicy.getIssueZip(this));
    }

    public String getPdfZipAkamiUrl() {
        return akamaiUrl(getPdfZipUrl());
    }

    public String getPdfPreviewZipUrl() {
        // Without a previewFile the name is derived from the id, e.g. "4711.preview.zip".
        return zipUrl(mPreviewZip != null ? mPreviewZip : mId + ".preview.zip");
    }

    public String getPdfPreviewZipAkamaiUrl() {
        return akamaiUrl(getPdfPreviewZipUrl());
    }

    /**
     * The url of a page's zip with one %d for the page number.
     */
    public String getPdfZipPPDUrlTemplate() {
        // The pattern goes into String.format as an argument, and arguments are not formatted
        // again. Its %d therefore survives for getPdfZipUrlForPage.
        return zipUrl(PAGE_ZIP_FILE_PATTERN);
    }

    public String getPdfAkamaiZipPPDUrlTemplate() {
        return akamaiUrl(getPdfZipPPDUrlTemplate());
    }

    public String getPdfZipUrlForPage(int pageNo) {
        // E.g. page 3 fills the template's %d, so the url ends in "page-3.zip".
        return String.format(getPdfZipPPDUrlTemplate(), pageNo);
    }

    public String getPdfAkamaiZipUrlForPage(int pageNo) {
        String t = getPdfAkamaiZipPPDUrlTemplate();
        // Null when the issue is not on Akamai or the url cannot be rebased.
        return t != null ? String.format(t, pageNo) : null;
    }

    /*
     * Access and products
     */
    public boolean hasAccess() {
        return App.get().getAccessPolicy().hasDocAccess(this);
    }

    /**
     * The single purchase this issue itself offers (not a free issue), or null.
     */
    public AboProduct getSinglePurchaseProductAvailablePerDoc() {
        // Returns the first available single purchase in product order.
        for (AboProduct p : mProducts)
            if (p.getType() == AboProduct.TYPE.SINGLE_PURCHASE && p.isAvailable())
                return p;
        return null;
    }

    /**
     * The issue's own single purchase, else the entitlement of the group's single purchase for
     * this release date, else null.
     */
    public AboProduct getSinglePurchaseProduct() {
        AboProduct own = getSinglePurchaseProductAvailablePerDoc();
        if (own != null)
            return own;
        // An entitlement product is made only when the group or one of its parents offers a single
        // purchase.
        if (mGroup.getSinglePurchaseProduct() != null)
            return AboProduct.createSinglePurchaseEntitledProduct(this);
        return null;
    }

    public boolean hasFreeIssueProduct() {
        // True as soon as one free issue product is available now.
        for (AboProduct p : mProducts)
            if (p.isFreeIssueProduct() && p.isAvailable())
                return true;
        return false;
    }

    @Override
    public String toString() {
        return "Issue{" + mId + " " + mName + " " + mReleaseDateFull + "}";
    }
}

/*
 * Describes a rectangular interactive region on a PDF page, kept both in original page units and
 * as a scaled copy for display. Bounds come either from the coordinate constructor, which
 * validates them through setupPageAndRect, or from a JSON object. toJson writes the same type,
 * page and bounds keys back, plus a hash and any subclass data under K_DATA, which subclasses read
 * back through getClassSpecificJsonData. setupScale must run after the bounds are set and before
 * any scaled accessor is used, because the scaled fields stay zero until it runs.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base class for interactive page contents like crosswords.
 */
public abstract class InteractiveObject {

    public enum TYPE {BOX, CROSSWORD}

    /**
     * Only the exact string CROSSWORD maps to CROSSWORD; any other value, including lower-case
     * spellings, becomes BOX.
     */
    public static TYPE typeFromStr(String typeStr) {
        if(typeStr.equals("CROSSWORD"))
           return TYPE.CROSSWORD;
        else
           return TYPE.BOX;
    }

    /**
     * Inverse of typeFromStr: every non-CROSSWORD type is written as BOX, so both enum values
     * round-trip through the pair.
     */
    public static String typeToStr(TYPE type) {
        switch(type) {
            case CROSSWORD:
                return "CROSSWORD";
            default:
                return  "BOX";
        }
    }

    // Original page size and bounds
    protected int mPageWidth;
    protected int mPageHeight;
    protected int mLeft;
    protected int mTop;
    protected int mRight;
    protected int mBottom;

    protected TYPE mType;

    // Scale factors and scaled bounds
    protected double mScaleX=1.0d;
    protected double mScaleY=1.0d;
    /**
     * Only setupScale fills the scaled bounds, so they read as 0 until it runs, even though the
     * scale factors start at 1.
     */
    protected int mScaledLeft;
    protected int mScaledTop;
    protected int mScaledRight;
    protected int mScaledBottom;

    protected int mScaledPageWidth;
    protected int mScaledPageHeight;

    /**
     * Only activate sets this flag; nothing in this class clears it again.
     */
    protected boolean mActivated=false;

    protected Object mOwner;

    /**
     * Lazily filled cache for getHashString.
     */
    protected String mHashString;

    /**
     * Short JSON keys shared by toJson and the JSON constructor. The page size sits in a nested
     * object under K_PAGE, and the bounds sit in a four-element array under K_BOUNDS in left, top,
     * right, bottom order.
     */
    public final static String K_BOUNDS = "b";
    public final static String K_WIDTH = "w";
    public final static String K_HEIGHT = "h";
    public final static String K_X1 = "x1";
    public final static String K_Y1 = "y1";
    public final static String K_X2 = "x2";
    public final static String K_Y2 = "y2";
    public final static String K_HASH = "hash";
    public final static String K_TYPE = "type";
    public final static String K_CONTENT = "c";
    public final static String K_PAGE = "page";
    public final static String K_DATA = "specData";
    public final static String TYPE_BOX = "BOX";
    public final static String TYPE_CROSSWORD = "CROSSWORD";

    public InteractiveObject(TYPE type) {
        mType=type;
    }

    public InteractiveObject(TYPE type, int pageWidth, int pageHeight, int left, int top, int right, int bottom) {
        mType=type;
        setupPageAndRect(pageWidth, pageHeight, left, top, right, bottom);
    }

    public void activate() {
        mActivated=true;
    }

    public int bottom() {
        return mBottom;
    }

    /**
     * All four edges are inclusive, so a point exactly on scaledRight or scaledBottom counts as
     * inside. It compares against the scaled bounds, so setupScale must have run first.
     */
    public boolean containsScaledCoords(float x, float y) {
        return (y>=scaledTop() && y<=scaledBottom() && x>=scaledLeft() && x<=scaledRight());
    }

    /** Generates the hash string identifying this object. */
    public abstract String genHashString();

    protected abstract JSONObject genClassSpecificJsonData() throws JSONException;

    /**
     * Returns the subclass payload that toJson wrote under K_DATA, or null when there is none;
     * toJson leaves the key out when genClassSpecificJsonData returns null.
     */
    protected final JSONObject getClassSpecificJsonData(JSONObject fullJson) {
        return fullJson.optJSONObject(K_DATA);
    }

    /**
     * Computes the hash once and then reuses it; a null result from genHashString is not cached,
     * so the next call computes it again.
     */
    public String getHashString() {
        if(mHashString==null)
            mHashString=genHashString();
        return mHashString;
    }

    public Object getOwner() {
        return mOwner;
    }

    public TYPE getType() {
        return mType;
    }

    public int height() {
        return mBottom-mTop;
    }

    /**
     * Reads back what toJson writes, but unlike the coordinate constructor it does not check the
     * bounds or page size; a missing key raises JSONException from the strict getters.
     */
    public InteractiveObject(JSONObject json) throws JSONException {
        JSONObject pageJson = json.getJSONObject(K_PAGE);
        mType=typeFromStr(json.getString(K_TYPE));
        mPageWidth=pageJson.getInt(K_WIDTH);
        mPageHeight=pageJson.getInt(K_HEIGHT);
        JSONArray boundsJson = json.getJSONArray(K_BOUNDS);
        mLeft = boundsJson.getInt(0);
        mTop=boundsJson.getInt(1);
        mRight=boundsJson.getInt(2);
        mBottom=boundsJson.getInt(3);
    }

    public boolean isActivated() {
        return mActivated;
    }

    public int left() {
        return mLeft;
    }

    public int pageHeight() {
        return mPageHeight;
    }

    public int pageWidth() {
        return mPageWidth;
    }

    public int right() {
        return mRight;
    }

    public int scaledBottom() {
        return mScaledBottom;
    }

    public int scaledCenterX() {
        // Halves the sum with a shift: scaled left 10 and scaled right 21 give 31 >> 1 = 15.
        return (scaledLeft() + scaledRight())>>1;
    }

    public int scaledCenterY() {
        return (scaledTop() + scaledBottom())>>1;
    }

    public int scaledHeight() {
        return mScaledBottom-mScaledTop;
    }

    public int scaledLeft() {
        return mScaledLeft;
    }

    public int scaledPageHeight() {
        return mScaledPageHeight;
    }

    public int scaledPageWidth() {
        return mScaledPageWidth;
    }

    public int scaledRight() {
        return mScaledRight;
    }

    public int scaledTop() {
        return mScaledTop;
    }

    public int scaledWidth() {
        return mScaledRight-mScaledLeft;
    }

    public void setOwner(Object owner) {
        this.mOwner=owner;
    }

    /**
     * Accepts a zero-size rectangle (left equal to right) but throws IllegalArgumentException for
     * inverted bounds or a page dimension below 1; the fields are assigned before the check.
     */
    protected void setupPageAndRect(int pageWidth, int pageHeight, int left, int top, int right, int bottom) {
        mPageWidth=pageWidth;
        mPageHeight=pageHeight;
        mLeft=left;
        mTop=top;
        mRight=right; mBottom=bottom;
        if(left>right || top>bottom || pageHeight<1 || pageWidth<1)
           throw new IllegalArgumentException();
    }

    /**
     * Scales X and Y independently, so a non-uniform target stretches the rectangle. Example: a
     * 600x800 page shown at 900x1600 gives factors 1.5 and 2.0, so left 33 becomes round(49.5) =
     * 50 and top 100 becomes 200. The scaled page size goes through the same rounding.
     */
    public void setupScale(int scaledPageWidth, int scaledPageHeight) {
        mScaleX= scaledPageWidth/(double)mPageWidth;
        mScaleY= scaledPageHeight/(double)mPageHeight;
        mScaledLeft= (int) Math.round(mScaleX*mLeft);
        mScaledTop= (int) Math.round(mScaleY*mTop);
        mScaledRight= (int) Math.round(mScaleX*mRight);
        mScaledBottom= (int) Math.round(mScaleY*mBottom);
        // Scaled page size
        mScaledPageWidth = (int) Math.round(mScaleX*mPageWidth);
        mScaledPageHeight = (int) Math.round(mScaleY*mPageHeight);
    }

    /**
     * Builds the stored form: type, page size, bounds, a freshly generated hash (genHashString is
     * called directly, not the cached value) and optional subclass data. Any exception or error
     * while building makes it return null instead of throwing.
     */
    public final JSONObject toJson() {
        try {
            JSONObject jresult=new JSONObject();

            jresult.put(K_TYPE, typeToStr(mType));

            JSONObject pageObj = new JSONObject();
            pageObj.put(K_WIDTH, mPageWidth);
            pageObj.put(K_HEIGHT, mPageHeight);
            jresult.put(K_PAGE, pageObj);

            JSONArray boundsJson = new JSONArray();
            boundsJson.put(mLeft);
            boundsJson.put(mTop);
            boundsJson.put(mRight);
            boundsJson.put(mBottom);
            jresult.put(K_BOUNDS, boundsJson);

            jresult.put(K_HASH, genHashString());

            JSONObject classJson = genClassSpecificJsonData();
            if(classJson!=null)
               jresult.put(K_DATA, classJson);

            return jresult;
        } catch (Throwable e) {
            return null;
        }
    }

    public int top() {
        return mTop;
    }

    //------------------------ Persistent state related methods ------------------------------------------

    /** Implement in subclass. */
    public JSONObject stateToJson() throws JSONException {
        // By default there is no state to write, so callers get null.
        return null;
    }

    /** Implement in subclass. */
    public boolean  stateFromJson(JSONObject jsonObj) {
        // By default nothing is read and success is reported.
        return true;
    }

    public int width() {
        return mRight-mLeft;
    }
}

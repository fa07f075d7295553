/*
 * Holds one in-app message parsed from a JSON object, keeping the parsed fields and the JSON side
 * by side so that later marks (confirmed, synced, HTML type, resend) are written into both. The
 * same fields can be rebuilt from a Parcel or a DataInput, where the text slot is tried as
 * serialized JSON and unwrapped back to its "msg" value. For HTML messages,
 * getDownloadedHtmlMsgFileUrl maps the id to a local index.html under the model's content
 * directory and, when that file is missing, starts an async GET of the message text into it.
 * Equality and hashing use only the numeric id.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class InappMessage implements Parcelable {
    public static final String DOWNLOADED_HTML_FILENAME = "index.html";
    private int mId;

    private String mMessgeText;
    private String mFormat;
    private String mType;
    private boolean mConfirmed;
    private boolean mSync;
    private JSONObject mJson;

    private File mDownloadedMsgFile;

    public static final String TYPE_COUPON = "COUPON";
    public static final String TYPE_PLAIN_TEXT = "PLAIN";
    public static final String TYPE_HTML = "HTML";

    /**
     * Goes through toJSONObject so the JSON is first built from the fields when none exists yet; a
     * JSONException is swallowed, but the field is still set.
     */
    final void markConfirmed() {
        mConfirmed = true;
        try {
            toJSONObject().put("confirmed", true);
        } catch (JSONException e) {}
    }

    final void markSynced() {
        mSync = true;
        try {
            toJSONObject().put("sync", true);
        } catch (JSONException e) {}
    }

    final void markAsHtml() {
        mType = TYPE_HTML;
        try {
            toJSONObject().put("type", TYPE_HTML);
        } catch (JSONException e) {}
    }

    /**
     * The keys id, msg, format and type are required and a missing one ends construction with the
     * JSONException rethrown unchecked; confirmed and sync default to false. The caller's object
     * is kept by reference, so later marks change it too.
     */
    InappMessage(JSONObject json) {
        try {
            mJson = json;

            mId = json.getInt("id");
            mMessgeText = json.getString("msg");
            mFormat = json.getString("format");
            mType = json.getString("type");
            mConfirmed = json.optBoolean("confirmed", false);
            mSync = json.optBoolean("sync", false);
        } catch (JSONException e) {
            // sneakyThrow never returns; the outer throw only lets this catch block end without a
            // value.
            throw InappMessage.<RuntimeException>sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        InappMessage other = (InappMessage) o;
        // Only the id is compared, matching hashCode, so two objects with the same id but
        // different text are equal.
        if (mId != other.mId)
            return false;
        return true;
    }

    public File getDownloadedHtmlMsgDir() {
        // The directory is named by the decimal id, e.g. id 42 gives "<content dir>/42".
        return new File(InappMessageModel.getDownloadedMsgContentDir(), mId + "");
    }

    public String getDownloadedHtmlMsgFileUrl() {
        // The File is cached, but exists() is checked on every call, so a download that finishes
        // later is found by a later call.
        if (mDownloadedMsgFile == null) {
            mDownloadedMsgFile = new File(getDownloadedHtmlMsgDir(), DOWNLOADED_HTML_FILENAME);
        }

        if (mDownloadedMsgFile.exists()) {
            return "file://" + mDownloadedMsgFile.getAbsolutePath();
        }

        // if file doesn't exist, start downloading the HTML content to the local file
        if (getType().equals(TYPE_HTML)) {
            try {
                File downloadedMsgDir = getDownloadedHtmlMsgDir();

                if (!downloadedMsgDir.isDirectory())
                    downloadedMsgDir.mkdirs();

                File indexHtmlFile = new File(downloadedMsgDir, DOWNLOADED_HTML_FILENAME);

                if (!indexHtmlFile.exists())
                    indexHtmlFile.createNewFile();

                App.get().p4pHttp()
                        .GET(getMessgeText())
                        .processResponseWith(new HtmlContentDownloadProcessor(indexHtmlFile, this))
                        .build()
                        .execAsync();
            } catch (Throwable e) {

            }
        }

        return null;
    }

    public String getFormat() {
        return mFormat;
    }

    public Integer getId() {
        return mId;
    }

    public String getMessgeText() {
        return mMessgeText;
    }

    /**
     * Returns -1 when there is no JSON or the key is missing.
     */
    public int getResendAfterHours() {
        if (mJson == null)
            return -1;
        return mJson.optInt("resendAfterHours", -1);
    }

    /**
     * mJson can be null after the Parcel or DataInput constructor when the text slot does not
     * parse as JSON.
     */
    public String getStrParam(String key, String def) {
        if (mJson == null)
            return def;
        return mJson.optString(key, def);
    }

    public String getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mId;
        return result;
    }

    public boolean isConfirmed() {
        return mConfirmed;
    }

    public boolean isSync() {
        return mSync;
    }

    /**
     * The resend flag exists only in the JSON, not in a field, so it survives parceling but not
     * toString.
     */
    public boolean resend() {
        return mJson != null && mJson.optBoolean("resend", false);
    }

    /**
     * With no JSON object the put throws, the exception is swallowed and nothing is recorded.
     */
    public void setResend(boolean resend) {
        try {
            mJson.put("resend", resend);
        } catch (Throwable e) {}
    }

    /**
     * Built only when absent; an existing object is returned as is and may hold extra keys such as
     * couponCode or resend.
     */
    public JSONObject toJSONObject() {
        if (mJson == null) {
            try {
                mJson = new JSONObject();

                mJson.put("id", mId);
                mJson.put("msg", mMessgeText);
                mJson.put("format", mFormat);
                mJson.put("type", mType);
                mJson.put("confirmed", mConfirmed);
                mJson.put("sync", mSync);
            } catch (Throwable e) {}
        }

        return mJson;
    }

    @Override
    public String toString() {
        return "InappMessage [mId=" + mId + ", mMessgeText=" + mMessgeText + ", mFormat=" + mFormat + ", mType="
                + mType + ", mConfirmed=" + mConfirmed + ", mSync=" + mSync + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    ///// PARCELABLE /////

    public static final Creator<InappMessage> CREATOR = new Creator<InappMessage>() {
        @Override
        public InappMessage createFromParcel(Parcel src) {
            return new InappMessage(src);
        }

        @Override
        public InappMessage[] newArray(int size) {
            return new InappMessage[size];
        }

    };

    /**
     * Read order must match writeToParcel: int, string, string, string, byte, byte. If the second
     * string parses as JSON, mJson is restored and the text becomes its "msg"; otherwise the raw
     * string stays as text and mJson stays null.
     */
    InappMessage(Parcel in) {
        mId = in.readInt();
        mMessgeText = in.readString();

        try {
            mJson = new JSONObject(mMessgeText);
            mMessgeText = mJson.getString("msg");
        } catch (Throwable e) {

        }

        mFormat = in.readString();
        mType = in.readString();
        mConfirmed = in.readByte() == 1;
        mSync = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        // The whole JSON is written instead of the bare text so extra keys like resend or
        // couponCode survive the round trip.
        dest.writeString(toJSONObject().toString());
        dest.writeString(mFormat);
        dest.writeString(mType);
        dest.writeByte((byte) (mConfirmed ? 1 : 0));
        dest.writeByte((byte) (mSync ? 1 : 0));
    }

    /**
     * Same layout as the Parcel form, read with readUTF and readBoolean in the same field order.
     */
    public InappMessage(DataInput in) throws IOException {
        mId = in.readInt();
        mMessgeText = in.readUTF();

        try {
            mJson = new JSONObject(mMessgeText);
            mMessgeText = mJson.getString("msg");
        } catch (Throwable e) {

        }

        mFormat = in.readUTF();
        mType = in.readUTF();
        mConfirmed = in.readBoolean();
        mSync = in.readBoolean();
    }
}

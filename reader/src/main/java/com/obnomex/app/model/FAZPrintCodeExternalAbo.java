/*
 * Checks print-code access against a web service and answers per-issue access from the abo items
 * collected so far. performCheck sends the code to the URL held in the app parameters, reads the
 * first element of the JSON array reply and maps it to a status, merging any returned items into
 * mAbos. hasDocAccess then compares an issue's external abo id with the group ids in mAbos.
 * serialize and deserialize store mAbos as a count followed by each item, so a restored instance
 * keeps its access without holding a code.
 */
package com.obnomex.app.model;

import android.net.Uri;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.Issue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Print-code access. Results of successive checks are merged. Once any abos are known, a failed or
 * rejected check still returns VALID and only sets mLastCheckErrorMessage.
 */
public class FAZPrintCodeExternalAbo extends FAZBaseExternalAbo {

    /**
     * Written by performCheck and read by getNewAbos; volatile so that another thread reading it
     * sees the newest list reference.
     */
    protected volatile List<FAZExternalAbo.FAZExternalAboItem> mNewAbos;
    /**
     * Set only by the one-argument constructor; while it stays null and the instance is not new,
     * performCheck returns VALID without a request.
     */
    private String mPrintCode;

    public FAZPrintCodeExternalAbo() {
        super(450,false);
    }

    public FAZPrintCodeExternalAbo(String printCode) {
        super(450,true);
        mPrintCode = printCode;
    }

    @Override
    public long getCheckIntervalMillis() {
        // Four weeks between checks, the same interval FAZPrintExternalAbo uses.
        return TimeUnit.DAYS.toMillis(28);
    }

    @Override
    public boolean hasDocAccess(Issue dt) {
        if (dt==null || dt.getGroup()==null) return false;
        // This line is outside the try below, so only failures from the parse and the loop are
        // caught.
        String id = dt.getGroup().getParentGroupOrSelf().getProperties().getExternalAboId();
        try {
            if (mAbos==null) return false;
            // A null or non-numeric id makes parseInt throw, which the catch turns into false; for
            // example an id of "1234" grants access only if some item's getGroupId() is 1234.
            int groupId = Integer.parseInt(id);
            for (FAZExternalAbo.FAZExternalAboItem i : mAbos) {
                if (i.getGroupId()==groupId) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    @Override
    protected EXT_ABO_STATUS performCheck() {
        /** WebService Check */
        log("performCheck | isNew: "+isNew());
        // With no code to submit, a stored instance stays VALID and no request is sent.
        if (!isNew() && mPrintCode==null) return EXT_ABO_STATUS.VALID;
        // The code is added as a query parameter next to the fixed application id, on top of the
        // base URL from getUrl.
        Uri uri = Uri.parse(getUrl()).buildUpon()
                .appendQueryParameter("applicationId","com.obnomex.faz")
                .appendQueryParameter("code",mPrintCode)
                .build();
        log("performCheck | url: "+uri);
        P4PHttp.Response resp = App.get().p4pHttp().p4pGET(uri).execSync();
        // The HTTP code is stored before any parsing, so it is kept even when the body later fails
        // to parse.
        mHttpStatus = resp.code();
        log("performCheck | response code: "+mHttpStatus);
        log("performCheck | response content: "+resp.getContentStr());
        // Three outcomes follow: a response accepted by commOk is parsed, a 4xx code counts as a
        // rejected code, and anything else as the service being unreachable; in each, already
        // known abos turn the result into VALID.
        if (resp.commOk()) {
            // check details webservice response
            try {
                String content = resp.getContentStr();
                JSONArray responseArray = new JSONArray(content);

                // An empty array falls through to the invalid-code handling below, the same as a
                // status other than ok.
                if (responseArray.length()>0){
                    JSONObject responseObject = responseArray.getJSONObject(0);
                    // error defaults to null and httpResponseCode to -1 when absent. A missing
                    // status throws and ends in the catch below.
                    mResponseError = responseObject.optString("error",null);
                    mRequestStatus = responseObject.optInt("httpResponseCode",-1);
                    final String status = responseObject.getString("status");
                    log("performCheck | statusString: "+status);
                    // Compared ignoring case, so "OK" and "ok" both succeed.
                    if (status.equalsIgnoreCase("ok")) {
                        //setting user abos
                        List<FAZExternalAbo.FAZExternalAboItem> newAbosList =
                                new ArrayList<FAZExternalAbo.FAZExternalAboItem>();
                        JSONArray abosList = responseObject.optJSONArray("abos");
                        if (abosList != null) {
                            for (int i = 0; i < abosList.length(); i++) {
                                final JSONObject o = abosList.optJSONObject(i);
                                // Entries that are not objects, and items whose constructor
                                // throws, are dropped without failing the check.
                                if (o == null) continue;
                                //obtain abo app data items
                                try {
                                    final FAZExternalAbo.FAZExternalAboItem ai =
                                            new FAZExternalAbo.FAZExternalAboItem(o);
                                    log("performCheck | add aboItem: "+ai);
                                    newAbosList.add(ai);
                            } catch (Throwable ignored) {
                                }
                            }
                        }
                        // mNewAbos holds only this response's items, which getNewAbos exposes.
                        // mAbos accumulates, adding only items it does not already contain.
                        mNewAbos =  newAbosList;
                        // On the first success both fields refer to the same list; later
                        // merges replace mAbos with a new combined list.
                        if (mAbos==null) mAbos=mNewAbos;
                        else {
                            List<FAZExternalAbo.FAZExternalAboItem> merged =
                                    new ArrayList<FAZExternalAbo.FAZExternalAboItem>(mAbos);
                            for (FAZExternalAbo.FAZExternalAboItem ai : mNewAbos) {
                                // contains relies on FAZExternalAboItem's equals, so an item held
                                // from an earlier check is not added twice; for example mAbos
                                // [A,B] and a reply [B,C] give [A,B,C].
                                if (!merged.contains(ai)) merged.add(ai);
                            }
                            mAbos = merged;
                        }
                        log("performCheck | login VALID");
                        return EXT_ABO_STATUS.VALID;
                    }
                }
            } catch (Throwable thr) {
                // keep already known abos valid
                if (mAbos!=null) {
                    // Uses the same connection message as the non-4xx failure branch below.
                    mLastCheckErrorMessage =
                    "Zurzeit ist keine Verbindung zur Datenbank möglich. " +
                    "Bitte versuchen Sie es später erneut.";
                    return EXT_ABO_STATUS.VALID;
                }
                log("performCheck | check error: "+thr);
                // With nothing known yet, any exception, including malformed JSON or a missing
                // status, is reported as FAILED_TO_CHECK.
                return EXT_ABO_STATUS.FAILED_TO_CHECK;
            }
            // Invalid Abo Code
            if (mAbos!=null) {
                // Reached after a parsed reply with an empty array or a status other than ok.
                mLastCheckErrorMessage =
                        "Für diesen Code existiert keine Ausgabe.";
                return EXT_ABO_STATUS.VALID;
            }
            log("performCheck | login INVALID");
            return EXT_ABO_STATUS.INVALID;
        } else if (resp.code()>=400 && resp.code()<500) {
            // A 4xx reply is handled like a rejected code, with the same message when abos are
            // known.
            if (mAbos!=null) {
                mLastCheckErrorMessage =
                        "Für diesen Code existiert keine Ausgabe.";
                return EXT_ABO_STATUS.VALID;
            }
            log("performCheck | INVALID");
            return EXT_ABO_STATUS.INVALID;
        } else {
            // Any other response that commOk rejects and that is not 4xx is treated as the service
            // being unreachable.
            if (mAbos!=null) {
                mLastCheckErrorMessage =
                        "Zurzeit ist keine Verbindung zur Datenbank möglich. " +
                                "Bitte versuchen Sie es später erneut.";
                return EXT_ABO_STATUS.VALID;
            }
            log("performCheck | FAILED_TO_CHECK");
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
        }
    }

    /**
     * Each link of the chain is null-checked, so an app state that is not loaded yields null
     * rather than an exception.
     */
    private String getUrl(){
        if(App.get()!=null &&
           App.get().getState()!=null &&
           App.get().getState().getP4PAppData()!=null &&
           App.get().getState().getP4PAppData().getParameters()!=null){
            return App.get().getState().getP4PAppData().getParameters().optString(kFAZPrintCodeAboUrl);
        }
        return null;
    }

    @Override
    protected String getExternalAboUid() {
        return null;
    }

    @Override
    protected Date getExpireDate() {
        return null;
    }

    @Override
    public String[] getDocAccessProducts(Issue dt) {
        return new String[0];
    }

    @Override
    protected boolean serialize(DataOutput dout) throws IOException {
        // A null mAbos is written as a count of zero; deserialize reads this same layout back, so
        // the two must change together.
        int cnt = mAbos==null? 0 : mAbos.size();
        dout.writeInt(cnt);
        for (int i=0; i<cnt; i++) {
            mAbos.get(i).writeTo(dout);
        }
        return true;
    }

    @Override
    protected boolean deserialize(DataInput din) throws IOException {
        // Rebuilds mAbos from the layout serialize wrote; mNewAbos is not touched here.
        int cnt = din.readInt();
        List<FAZExternalAbo.FAZExternalAboItem> lst = new ArrayList<FAZExternalAbo.FAZExternalAboItem>();
        for (int i=0; i<cnt; i++) {
            lst.add(new FAZExternalAbo.FAZExternalAboItem(din));
        }
        mAbos = lst;
        return false;
    }

    public List<FAZExternalAbo.FAZExternalAboItem> getNewAbos(){
        return mNewAbos;
    }

    /**
     * Replaces the accumulated list; the next successful check merges into it, or adopts the
     * reply's list if null was passed.
     */
    public void setAbos(List<FAZExternalAbo.FAZExternalAboItem> abos){
        mAbos = abos;
    }

    private static final boolean DBG = false;
    private void log(String message){
    }

    /**
     * Key under which the app parameters hold the print-code service URL.
     */
    private static final String kFAZPrintCodeAboUrl = "HavarieCodeURL";

}

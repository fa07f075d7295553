/*
 * Keeps each named text asset in a private SharedPreferences store, seeded from the app's bundled
 * asset file, together with a version timestamp and an optional language tag. Each asset name maps
 * to three keys, built by prefixing the name. Reads through getText or needsUpdate first seed the
 * store from the bundle, with an epoch date, whenever no text key exists yet. The update methods
 * write newer text and its date, and optionally its language. forceNeedsUpdate rewinds only the
 * date, so the next check with any later date reports an update.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class UpdateableTextAssets {

    private static final String STORAGE_NAME = "UpdateableTextAssetsStore";
    private static final String LANG_KEY_PREFFIX = "LANG_";
    private static final String DATE_KEY_PREFFIX = "DATE_";
    private static final String TEXT_KEY_PREFFIX = "TEXT_";
    /**
     * Epoch time 0 marks the bundled copy's version, so any real update date compares as newer.
     */
    private static final Date DEFAULT_BAE_VERSION_DATE = new Date(0);


    public static final String DBG_TAG = "UpdateableTextAssets";

    private SharedPreferences mStorage;
    private Context mContext;

    public UpdateableTextAssets(Context context) {
        mContext = context;
        mStorage = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the asset as UTF-8 line by line and ends every line with '\n', so "a\r\nb" comes back
     * as "a\nb\n". Any failure is swallowed and gives null. The finally block still closes the
     * stream after the return; if open failed, the close error on the null stream is swallowed
     * too.
     */
    protected String loadTextAsset(String assetName) {
        InputStream stream = null;

        try 
        {
            stream = mContext.getAssets().open(assetName);

            BufferedReader r = new BufferedReader(new InputStreamReader(stream, "utf-8"));
            StringBuilder total = new StringBuilder();
            String line = r.readLine();

            while(line != null) 
            {
                total.append(line);
                total.append('\n');
                line = r.readLine();
            }

            return total.toString();
        }
        catch(Throwable ex) {}
        finally
        {
            try { stream.close(); } catch(Throwable ex) {}
        }

        return null;
    }

    public void resetAsset(String assetName)
    {
        String textKey = TEXT_KEY_PREFFIX + assetName;
        String dateKey = DATE_KEY_PREFFIX + assetName;
        String langKey = LANG_KEY_PREFFIX + assetName;
        String content = loadTextAsset(assetName);

        SharedPreferences.Editor ed = mStorage.edit();
        ed.putString(textKey, content);
        ed.putLong(dateKey, DEFAULT_BAE_VERSION_DATE.getTime());
        // Dropping the language makes the language-aware needsUpdate judge this entry by date
        // alone.
        ed.remove(langKey);
        // commit writes synchronously, so a read right after seeding sees the new values.
        ed.commit();
    }

    public boolean needsUpdate(String assetName, Date updateDate)
    {
        String textKey = TEXT_KEY_PREFFIX + assetName;
        String dateKey = DATE_KEY_PREFFIX + assetName;

        // Seeding on first access means a fresh store compares against the epoch date.
        if(!mStorage.contains(textKey)) {resetAsset(assetName);}

        Date currentVersionDate = new Date(mStorage.getLong(dateKey, DEFAULT_BAE_VERSION_DATE.getTime()));

        return updateDate.after(currentVersionDate);
    }

    public boolean needsUpdate(String assetName, Date updateDate, String updateLang)
    {
        String textKey = TEXT_KEY_PREFFIX + assetName;
        String dateKey = DATE_KEY_PREFFIX + assetName;
        String langKey = LANG_KEY_PREFFIX + assetName;

        if(!mStorage.contains(textKey)) {resetAsset(assetName);}

        Date currentVersionDate = new Date(mStorage.getLong(dateKey, DEFAULT_BAE_VERSION_DATE.getTime()));
        // A missing language defaults to updateLang, so it can never trigger an update on its own.
        // For example, after resetAsset, needsUpdate(name, new Date(0), "en") returns false.
        String currentVersionLang = mStorage.getString(langKey, updateLang);

        return updateDate.after(currentVersionDate) || !currentVersionLang.equals(updateLang);
    }

    /**
     * Leaves any stored language unchanged.
     */
    public void update(String assetName, String newText, Date version)
    {
        String textKey = TEXT_KEY_PREFFIX + assetName;
        String dateKey = DATE_KEY_PREFFIX + assetName;

        SharedPreferences.Editor ed = mStorage.edit();
        ed.putString(textKey, newText);
        ed.putLong(dateKey, version.getTime());
        ed.commit();
    }

    public void update(String assetName, String newText, Date version, String lang)
    {
        String textKey = TEXT_KEY_PREFFIX + assetName;
        String dateKey = DATE_KEY_PREFFIX + assetName;
        String langKey = LANG_KEY_PREFFIX + assetName;

        SharedPreferences.Editor ed = mStorage.edit();
        ed.putString(textKey, newText);
        ed.putLong(dateKey, version.getTime());
        ed.putString(langKey, lang);
        ed.commit();
    }

    /**
     * Text and language are kept, so getText keeps returning the old content until the next
     * update.
     */
    public void forceNeedsUpdate(String assetName)
    {
        String dateKey = DATE_KEY_PREFFIX + assetName;

        SharedPreferences.Editor ed = mStorage.edit();
        ed.putLong(dateKey, DEFAULT_BAE_VERSION_DATE.getTime());
        ed.commit();
    }


    public String getText(String assetName)
    {
        String textKey = TEXT_KEY_PREFFIX + assetName;
        if(!mStorage.contains(textKey)) {resetAsset(assetName);}
        return mStorage.getString(textKey, null);
    }
}

/*
 * Provides one process-wide cache for text fetched over HTTP. Each URL's last good body is stored
 * in a file named by that URL's position in a JSON array, and the array is persisted in the
 * default preferences. get looks up the URL or appends it to the array. downloadOrGetCached then
 * fetches the page when the network is active, makes its href/src values absolute, and saves the
 * result. When offline, or on an HTTP error, it falls back to the saved file. The index-to-file
 * mapping holds because the shown code only appends to the array.
 */
package com.obnomex.util;

import android.content.Context;

import com.obnomex.p4p.core.App;

import java.io.File;

import org.json.JSONArray;

public class WebTextCache
{

    public static final String CACHE_DIR_NAME = ".webtextcache";
    public static final String PREF_KEY = "WebTextCacheFiles";

    private static WebTextCache mSingleton = null;

    public interface Callback
    {
        void onWebTextCacheLoaded(String url, String data);
    }


    protected File mCacheDir;
    protected JSONArray mUrls;

    protected WebTextCache()
    {
        // Files live under the app's external cache directory, and construction needs App.get() to
        // be ready.
        mCacheDir = new File(getContext().getExternalCacheDir(), CACHE_DIR_NAME);


        if(!mCacheDir.exists())
        {
            mCacheDir.mkdirs();
        }

        try 
        {
            String spData = App.get().getDefaultPreferences().getString(PREF_KEY, "[]");
            mUrls = new JSONArray(spData);
        }
        catch(Throwable ex)
        {
            // Unreadable stored JSON starts an empty list. New URLs then reuse indices 0, 1 and so
            // on, overwriting existing files.
            mUrls = new JSONArray();
        }
    }

    public static WebTextCache get()
    {
        if(mSingleton == null)
        {
            mSingleton = new WebTextCache();
        }
        return mSingleton;
    }

    protected String processHtmlBeforeSave(String url, String html)
    {
        int schemeEnd = url.indexOf("://");
        int pathStart = url.indexOf('/', schemeEnd + 3);
        String origin = pathStart < 0 ? url : url.substring(0, pathStart);
        if(schemeEnd >= 0 && pathStart < 0) url += "/";
        url = url.substring(0, url.lastIndexOf('/') + 1);

        String[] searchKeys = {"href=\"", "src=\""};

        StringBuilder sb = new StringBuilder(html);

        for(int i=0; i<searchKeys.length; i++)
        {
            String key = searchKeys[i];
            int keyLen = key.length();
            int start = sb.indexOf(key, 0);

            while(start>=0)
            {
                start += keyLen;
                int end = sb.indexOf("\"", start);

                if(shouldAddBaseUrl(sb, start, end))
                {
                    // Values starting with '/' are root-relative, so they get only the scheme and
                    // host.
                    String prefix = (start < sb.length() && sb.charAt(start) == '/') ? origin : url;
                    sb.insert(start, prefix);
                    // Resumes searching after the inserted prefix, so it is not scanned again.
                    start+= prefix.length();
                }

                start = sb.indexOf(key, start);
            }
        }

        return sb.toString();
    }

    /**
     * Rejects absolute URLs (a "://" before the closing quote) and values starting with mailto:,
     * data: or #.
     */
    private boolean shouldAddBaseUrl(StringBuilder sb, int start, int end)
    {
        int slash = sb.indexOf("://", start);
        if(slash>=start && slash <end) return false;

        String[] toIgnore = {"mailto:", "data:","#"};

        for(int i=0; i<toIgnore.length; i++)
        {
            if(sb.indexOf(toIgnore[i], start)==start) return false;
        }

        return true;
    }

    protected Context getContext()
    {
        return App.get();
    }

    /**
     * The index is registered before any download succeeds, so a listed URL counts as cached only
     * if its file exists.
     */
    public boolean hasCachedUrl(String url)
    {
        try
        {
            for(int i=0; i<mUrls.length(); i++)
            {
                String curr = mUrls.getString(i);
                if(curr.equals(url))
                {
                    //Found
                    return new File(mCacheDir, Integer.toString(i)).exists();
                }
            }
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    public synchronized String get(String url)
    {
        return get(url, null);
    }

    /**
     * The lock covers the lookup and append. In the callback path, the download runs on the new
     * thread after the lock is released.
     */
    public synchronized String get(final String url, final Callback callback) {
        int urlIndex = -1;

        try
        {
            for(int i=0; i<mUrls.length(); i++)
            {
                String curr = mUrls.getString(i);
                if(curr.equals(url))
                {
                    //Found
                    urlIndex = i;
                    break;
                }
            }
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }

        if(urlIndex<0)
        {
            //This is a new URL;
            urlIndex = mUrls.length();
            mUrls.put(url);
            // Persisting right away keeps this URL's index stable across restarts.
            App.get().getDefaultPreferences().edit().putString(PREF_KEY, mUrls.toString()).commit();
        }

        final File file = new File(mCacheDir, Integer.toString(urlIndex));

        if(callback == null) {
            return downloadOrGetCached(file, url);
        } else {
            // The callback runs on this background thread rather than the caller's, and any
            // exception it throws is swallowed. The caller gets null at once.
            new Thread() {
                @Override
                public void run() {
                    String result = downloadOrGetCached(file, url);
                    try {callback.onWebTextCacheLoaded(url, result);} catch(Throwable ex) {}
                }
            }.start();
            return null;
        }
    }

    private String downloadOrGetCached(File file, String url) {
        try {
            // A successful response overwrites the cache file. The method returns null when there
            // is no cached file and either the network is down or the request fails.
            if(App.get().getNetworkPolicy().hasActiveNetwork())
            {
                //Have active network
                HttpHelper.Response<String> response = HttpHelper.RequestGet(HttpHelper.getHttpClient(), url);

                if(response.httpOK())
                {
                    String data = processHtmlBeforeSave(url, response.getContent());
                    TextUtils.saveTextToFile(file, data);
                    return data;
                }
                else
                {
                    if(file.exists())
                    {
                        //Http error or other error, read file from cache
                        return TextUtils.loadTextFile(file);
                    }
                }
            }
            else
            {
                //No active network, try to read from cache
                if(file.exists())
                {
                    return TextUtils.loadTextFile(file);
                }
            }

        } catch(Throwable ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}

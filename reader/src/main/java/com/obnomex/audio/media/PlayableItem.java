/*
 * Describes one playable entry: its guid and numeric id, remote and downloaded locations with
 * download state, size and access, and the text, dates, length and artwork used for session
 * metadata. It can also serialize itself to JSON.
 */
package com.obnomex.audio.media;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public interface PlayableItem {

    String getGuid();

    int getItemId();

    @Nullable
    Date getDateModified();

    Uri getContentUrl();

    Uri getDownloadedUrl();

    boolean isDownloading();

    boolean isDownloaded();
    boolean isUpdated();
    boolean equalsContent(PlayableItem item);

    long getContentSize();

    boolean hasAccess();

    Object getParent();

    CharSequence getTeaser();
    CharSequence getRessort();
    CharSequence getTitle();
    CharSequence getSubtitle();
    CharSequence getParentName();

    Date getReleaseDate();

    /**
     * MediaSessionCallbackHandler treats this value as seconds when it builds metadata.
     */
    long getLength();
    String getArtworkUrl();

    JSONObject toJSONObject() throws JSONException;

    String getFilename();
}

/*
 * Models one audio episode built from a JSON object and serves it to the player through the
 * PlayableItem overrides. The JSON constructor fills the scalar fields and four lists, parsing
 * each list entry with an inner class, and toJSONObject writes the same keys back. Parceling
 * relies on that pair: writeToParcel stores the JSON text and the Parcel constructor parses it
 * again. Content URL, size and filename all come from the one source chosen by getSupportedSource,
 * and mSources only changes inside the constructor, so the three always describe the same entry.
 */
package com.obnomex.app.audio

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.obnomex.audio.media.PlayableItem
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class FAZAudioItem : PlayableItem, Parcelable {

    /**
     * Read with default -1, so an item whose JSON lacks episodeId reports guid "-1" and item id
     * -1, and equals any other item built the same way.
     */
    private val mEpisodeId: Int
    private val mTitle: String?
    private val mSummary: String?
    private val mDuration: Long?
    private val mVersion: Long?
    private val mSources = arrayListOf<FAZAudioItemSource>()
    private val mSubscriptions = arrayListOf<FAZAudioItemSubscription>()
    private val mChapters = arrayListOf<FAZAudioItemChapter>()
    private val mPlaylist = arrayListOf<FAZAudioPlaylistItem>()
    private var mPodcastInfoUrl: String? = null

    constructor(jsonObject: JSONObject) {
        this.mEpisodeId = jsonObject.optInt("episodeId", -1);
        this.mTitle = jsonObject.optString("title")
        this.mSummary = jsonObject.optString("summary")
        // optLong and optInt give 0 for absent keys, so duration and version are never null after
        // this constructor; version is read as an int and widened to Long.
        this.mDuration = jsonObject.optLong("duration")
        this.mVersion = jsonObject.optInt("version").toLong()

        // The four list keys share one pattern: an absent array or a non-object entry is skipped,
        // so a list may be empty but never holds null.
        var contentArray = jsonObject.optJSONArray("audio")
        contentArray?.let {
            for (i in 0 until it.length()) {
                val json = it.optJSONObject(i)
                json?.let { itemJson ->
                    mSources.add(FAZAudioItemSource(itemJson))
                }
            }
        }
        contentArray = jsonObject.optJSONArray("subscriptions")
        contentArray?.let {
            for (i in 0 until it.length()) {
                val json = it.optJSONObject(i)
                json?.let { itemJson ->
                    mSubscriptions.add(FAZAudioItemSubscription(itemJson))
                }
            }
        }

        contentArray = jsonObject.optJSONArray("chapters")
        contentArray?.let {
            for (i in 0 until it.length()) {
                val json = it.optJSONObject(i)
                json?.let { itemJson ->
                    mChapters.add(FAZAudioItemChapter(itemJson))
                }
            }
        }

        contentArray = jsonObject.optJSONArray("playlist")
        contentArray?.let {
            for (i in 0 until it.length()) {
                val json = it.optJSONObject(i)
                json?.let { itemJson ->
                    mPlaylist.add(FAZAudioPlaylistItem(itemJson))
                }
            }
        }
        // A missing key stores null here, so the getter below falls back, as after
        // setPodcastInfoUrl(null).
        this.mPodcastInfoUrl = jsonObject.optString("podcastInfoUrl", null)
    }

    /**
     * playlist, chapters and getSubscriptions return the internal lists themselves, typed as
     * read-only List.
     */
    val playlist: List<FAZAudioPlaylistItem>
        get() = mPlaylist

    /**
     * Resolved lazily: a read that finds the field null asks FAZAudioContentManager with guid and
     * caches the answer. If that answer is null, the lookup runs again on the next read.
     */
    val podcastInfoUrl: String?
        get() {
            if (mPodcastInfoUrl == null) {
                mPodcastInfoUrl = FAZAudioContentManager.podcastUrl(guid)
            }
            return mPodcastInfoUrl
        }

    fun setPodcastInfoUrl(url: String?){
        mPodcastInfoUrl = url
    }



    override fun getSubtitle(): CharSequence? {
        return null
    }

    // Prefers an MPEG source whose path ends in ".mp3", otherwise the first MPEG source.
    private fun getSupportedSource(): FAZAudioItemSource? {
        var source: FAZAudioItemSource? = null
        for (itemSource in mSources) {
            // lastPathSegment leaves out any query string, so a URL ending in "b.mp3?x=1" still
            // passes the ".mp3" test.
            val supported = itemSource.mimeType != null && itemSource.mimeType!!.startsWith("audio/mpeg") && itemSource.uri?.lastPathSegment != null && itemSource.uri!!.lastPathSegment!!.endsWith(".mp3")
            if (supported) {
                source = itemSource
                break
            }
        }
        // Example: for sources audio/aac a.m4a, audio/mpeg stream and audio/mpeg b.mp3, the first
        // pass returns b.mp3. Without b.mp3, this pass returns the stream entry, and with no
        // audio/mpeg entry the result is null.
        if (source == null) {
            for (itemSource in mSources) {
                if (itemSource.mimeType != null && itemSource.mimeType!!.startsWith("audio/mpeg")) {
                    source = itemSource
                    break
                }
            }
        }
        return source
    }

    /**
     * equals and hashCode use only mEpisodeId, so they agree for hash sets and maps, while title,
     * sources and version play no part.
     */
    override fun equals(other: Any?): Boolean {
        return other is FAZAudioItem && other.mEpisodeId == mEpisodeId
    }

    override fun getItemId(): Int {
        return mEpisodeId
    }

    /**
     * Same test as equals, so two copies of an episode whose titles or sources differ still match
     * here.
     */
    override fun equalsContent(item: PlayableItem): Boolean {
        return item is FAZAudioItem && item.mEpisodeId == mEpisodeId
    }

    override fun isUpdated(): Boolean {
        return false
    }

    /**
     * Null when no source is audio/mpeg, or when the chosen source's URL failed to parse.
     */
    override fun getContentUrl(): Uri? {
        return getSupportedSource()?.uri
    }

    override fun getDownloadedUrl(): Uri? {
        return null
    }

    override fun getReleaseDate(): Date? {
        return null
    }

    override fun hasAccess(): Boolean {
        return true
    }

    override fun isDownloading(): Boolean {
        return false
    }

    override fun isDownloaded(): Boolean {
        return false
    }

    override fun getTitle(): CharSequence? {
        return mTitle
    }

    override fun getParentName(): CharSequence? {
        return null
    }

    override fun getParent(): Any? {
        return null
    }

    override fun getGuid(): String {
        return "${mEpisodeId}"
    }

    override fun getArtworkUrl(): String? {
        return null
    }

    override fun getLength(): Long {
        return if (mDuration != null) mDuration else 0L
    }

    override fun getContentSize(): Long {
        // Reports 0 when no source has an audio/mpeg MIME type.
        return getSupportedSource()?.size ?: 0L
    }

    override fun getDateModified(): Date? {
        return null
    }

    override fun getTeaser(): CharSequence? {
        return mSummary
    }

    /**
     * The last path segment of the chosen source, e.g. ".../ep/b.mp3" yields "b.mp3".
     */
    override fun getFilename(): String? {
        return getSupportedSource()?.uri?.lastPathSegment
    }

    override fun getRessort(): CharSequence? {
        return null
    }

    fun getSubscriptions(): List<FAZAudioItemSubscription> {
        return mSubscriptions
    }

    val chapters: List<FAZAudioItemChapter>
        get() = mChapters

    override fun hashCode(): Int {
        return mEpisodeId.hashCode()
    }

    /**
     * Empty title and summary are left out. optString turns a missing key back into an empty
     * string, so a round trip through the constructor restores the same values.
     */
    override fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("episodeId", mEpisodeId)
        if (mTitle != null && mTitle.isNotEmpty()) {
            jsonObject.put("title", mTitle)
        }
        if (mSummary != null && mSummary.isNotEmpty()) {
            jsonObject.put("summary", mSummary)
        }
        jsonObject.put("duration", mDuration)
        jsonObject.put("version", mVersion)
        // Reads through the getter, so calling this may run the lazy lookup and store the resolved
        // URL both in the field and in the JSON.
        jsonObject.put("podcastInfoUrl", podcastInfoUrl)

        var array = JSONArray()
        mSources.forEach { source ->
            array.put(source.toJSONObject())
        }
        // Empty lists are left out rather than written as []; the constructor reads an absent key
        // back as an empty list all the same.
        if (array.length() > 0) {
            jsonObject.put("audio", array)
        }

        array = JSONArray()
        mSubscriptions.forEach { source ->
            array.put(source.toJSONObject())
        }

        if (array.length() > 0) {
            jsonObject.put("subscriptions", array)
        }

        array = JSONArray()
        mChapters.forEach { chapter ->
            array.put(chapter.toJSONObject())
        }
        if (array.length() > 0) {
            jsonObject.put("chapters", array)
        }
        array = JSONArray()
        mPlaylist.forEach { chapter ->
            array.put(chapter.toJSONObject())
        }
        if (array.length() > 0) {
            jsonObject.put("playlist", array)
        }

        return jsonObject
    }

    /**
     * Expects the string written by writeToParcel, and a null string throws at !!. The restored
     * item carries the podcastInfoUrl that was resolved when it was written.
     */
    constructor(parcel: Parcel) : this(JSONObject(parcel.readString()!!))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(toJSONObject().toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that Kotlin emits the static CREATOR field on FAZAudioItem, which Android's
     * Parcelable machinery looks up.
     */
    companion object CREATOR : Parcelable.Creator<FAZAudioItem> {
        override fun createFromParcel(parcel: Parcel): FAZAudioItem {
            return FAZAudioItem(parcel)
        }

        override fun newArray(size: Int): Array<FAZAudioItem?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * One encoding of the episode; getSupportedSource chooses among these by mimeType and by the
     * path of uri.
     */
    inner class FAZAudioItemSource {

        val url: String?
        val mimeType: String?
        val size: Long
        var uri: Uri? = null

        constructor(jsonObject: JSONObject) {
            this.url = jsonObject.optString("url")
            this.mimeType = jsonObject.optString("mimeType")
            // 0 when the key is absent, and getContentSize then reports that 0.
            this.size = jsonObject.optLong("size")
            // A throw during parsing leaves uri null. Such a source can still win the MIME-only
            // pass, which yields a null content URL and filename.
            uri = try {
                Uri.parse(url)
            } catch (e: Throwable) {
                null
            }
        }

        fun toJSONObject(): JSONObject {
            val jsonObject = JSONObject()
            if (url != null && url.isNotEmpty()) {
                jsonObject.put("url", url)
            }
            if (mimeType != null && mimeType.isNotEmpty()) {
                jsonObject.put("mimeType", mimeType)
            }
            jsonObject.put("size", size)

            return jsonObject
        }
    }

    inner class FAZAudioItemSubscription {

        val url: String?
        val title: String?

        constructor(jsonObject: JSONObject) {
            this.url = jsonObject.optString("url")
            this.title = jsonObject.optString("title")
        }

        fun toJSONObject(): JSONObject {
            val jsonObject = JSONObject()
            if (url != null && url.isNotEmpty()) {
                jsonObject.put("url", url)
            }
            if (title != null && title.isNotEmpty()) {
                jsonObject.put("title", title)
            }

            return jsonObject
        }
    }

    inner class FAZAudioItemChapter {

        val title: String?
        val start: Long

        constructor(jsonObject: JSONObject) {
            this.title = jsonObject.optString("title")
            // The JSON holds startDuration in seconds while start holds milliseconds: 90 becomes
            // 90000, and toJSONObject divides it back to 90. optLong truncates fractions, so 90.5
            // comes back as 90.
            this.start = jsonObject.optLong("startDuration") * 1000L
        }

        fun toJSONObject(): JSONObject {
            val jsonObject = JSONObject()
            if (title != null && title.isNotEmpty()) {
                jsonObject.put("title", title)
            }
            jsonObject.put("startDuration", start / 1000L)

            return jsonObject
        }
    }


    inner class FAZAudioPlaylistItem {

        val mEpisodeId: Int
        val title: String?

        constructor(jsonObject: JSONObject) {
            // Another episode referenced by id and title; a missing id is stored as -1, as in the
            // outer item.
            this.mEpisodeId = jsonObject.optInt("episodeId", -1)
            this.title = jsonObject.optString("title")
        }

        fun toJSONObject(): JSONObject {
            val jsonObject = JSONObject()
            jsonObject.put("episodeId", mEpisodeId)

            if (title != null && title.isNotEmpty()) {
                jsonObject.put("title", title)
            }

            return jsonObject
        }
    }
}

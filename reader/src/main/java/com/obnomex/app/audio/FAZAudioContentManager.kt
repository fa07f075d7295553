/*
 * Keeps a list of audio items in memory, stores it as an encrypted JSON file in the app's data
 * directory, and adds items fetched over HTTP. findItem searches the list by guid, then by the
 * episode URL that podcastUrl builds, then asks the parent class. load and save call the parent
 * first and then read or write a root object with an "items" array. Each update call starts a
 * background task that posts a started event, fetches each URL, merges the parsed items into the
 * list under the manager's lock, saves, and posts a finished or failed event for each URL.
 */
package com.obnomex.app.audio

import android.content.Context
import android.os.AsyncTask
import com.obnomex.audio.content.P4PAudioContentManager
import com.obnomex.audio.media.PlayableItem
import com.obnomex.events.EV
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.P4PHttp
import com.obnomex.util.FilesUtil
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Audio content manager.
 */
class FAZAudioContentManager(context: Context?, applicationId: String?) : P4PAudioContentManager(context, applicationId) {
    companion object{
        const val EV_CONTENT_UPDATE_STARTED = "ContentUpdateStarted"
        const val EV_CONTENT_UPDATE_FINISHED = "ContentUpdateFinished"
        const val EV_CONTENT_UPDATE_FAILED = "ContentUpdateFailed"

        /**
         * Reads the "fazAudio" app parameter and appends "episode/<guid>/", so base "B" and guid
         * "42" give "Bepisode/42/". Returns null if any link in the state chain is null or the
         * parameter is empty, which also covers a missing key because optString returns "" then.
         */
        fun podcastUrl(guid: String): String? {
            val fazAudio: String? = App.get().state?.p4PAppData?.parameters?.optString("fazAudio")
            return if (fazAudio == null) {
                null
            } else if (fazAudio.isEmpty()) {
                null
            } else fazAudio + "episode/" + guid + "/"
        }

        private const val MODEL_FILENAME = "fazaudio"
    }

    private val mItems = mutableListOf<FAZAudioItem>()

    override fun findItem(guid: String?): PlayableItem? {
        // Only an empty guid is rejected here; a null guid still goes through the searches below.
        if (guid != null && guid.isEmpty()){
            return null
        }

        // Find by guid (playable)
        var item: PlayableItem? = synchronized(this) { mItems.firstOrNull { it.guid == guid } }
        if (item != null){
            return item
        }

        // Find by url
        item = synchronized(this) { mItems.firstOrNull { podcastUrl(it.guid) == guid } }
        if (item != null){
            return item
        }

        // Find known
        item = super.findItem(guid)
        if (item != null){
            return item
        }

        return null
    }

    @Synchronized
    override fun load(): Boolean {
        // The parent's result is returned only when reading or parsing throws; a missing file
        // returns false and a parsed file returns true, whatever the parent returned.
        val parentRes: Boolean = super.load()
        var `in`: InputStream? = null
        try{
            val f = File(App.get().storagePolicy.baseDataDir, MODEL_FILENAME)
            if (!f.exists()){
                return false
            }

            `in` = FilesUtil.openCryptedFileInputStream(f, App.get().appConsts.GENERAL_MODEL_PASSWORD())
            val iread = InputStreamReader(`in`, "UTF-8");
            val reader = BufferedReader(iread);
            var line: String? = null
            val sb = StringBuilder()
            line = reader.readLine()
            while (line != null) {
                sb.append(line)
                line = reader.readLine()
            }
            reader.close()

            val rootJSON = JSONObject(sb.toString())
            // Cleared only after the JSON has parsed, so a file that fails to parse leaves the
            // in-memory items untouched.
            this.mItems.clear()

            rootJSON?.optJSONArray("items")?.let { items ->
                for (i in 0..(items.length() - 1)) {
                    val itemObj = items.optJSONObject(i);

                    val item = FAZAudioItem(itemObj)
                    this.mItems.add(item)
                }
            }

            return true

        }catch (e: Throwable){
        }finally {
            try{
                `in`?.close()
            }catch (ex: Throwable){

            }
        }

        return parentRes
    }

    @Synchronized
    override fun save(): Boolean {
        // The parent's result is ignored; the return value reflects only this file.
        super.save()

        var `out`: OutputStream? = null
        try{
            val f = File(App.get()!!.storagePolicy.baseDataDir, MODEL_FILENAME)

            `out` = FilesUtil.openCryptedFileOutputStream(f, App.get()!!.appConsts.GENERAL_MODEL_PASSWORD())

            val iwrite = OutputStreamWriter(`out`, "UTF-8");
            val wr = PrintWriter(iwrite)

            val rootObj = JSONObject()
            // With no items the file holds "{}", and a later load then finds no "items" array and
            // leaves the list empty.
            if (mItems.size > 0) {
                val itemsArr = JSONArray()
                for (item in mItems) {
                    itemsArr.put(item.toJSONObject())
                }
                rootObj.put("items", itemsArr)
            }

            val json = rootObj.toString()

            wr.write(json);
            wr.flush()
            wr.close()

            return true
        }catch (e: Throwable){
            return false
        }finally {
            try{
                `out`?.close()
            }catch (e: Throwable){

            }
        }
    }

    fun update(episodeId: Int) {
        // podcastUrl can return null here. The task posts a FAILED event for null and empty URLs.
        ContentUpdateTask().executeOnExecutor(App.get().p4PSerialExecutor!!, podcastUrl(episodeId.toString()))
    }

    fun update(podcastUrl: String){
        // Both overloads queue the same task on the app's p4PSerialExecutor.
        ContentUpdateTask().executeOnExecutor(App.get().p4PSerialExecutor!!, podcastUrl)
    }

    /**
     * Params are info URLs, progress values are the episode items that were fetched, and the
     * result is unused.
     */
    private inner class ContentUpdateTask internal constructor() : AsyncTask<String?, FAZAudioItem, Any?>(){
        override fun doInBackground(vararg params: String?): Any? {
            // Each URL is handled on its own; a failure posts a failed event carrying that URL and
            // the loop moves to the next one.
            for (podcastInfoUrl in params){
                if (podcastInfoUrl == null){
                    EV.post(EV_CONTENT_UPDATE_FAILED, podcastInfoUrl)
                    continue
                }
                if (podcastInfoUrl.isEmpty()){
                    EV.post(EV_CONTENT_UPDATE_FAILED, podcastInfoUrl)
                    continue
                }

                try{
                    // Get P4P http group
                    val p4pHttp = App.get()!!.p4pHttp()
                    val res: P4PHttp.Response = p4pHttp.p4pGET(podcastInfoUrl).build().execSync()
                    // A response that is not ok skips this block and reaches the failed event at
                    // the end of the loop; the success path ends in continue, so it never posts
                    // that event.
                    if (res.commOk()){
                        val jsonStr: String = res.contentStr
                        var json = JSONObject(jsonStr)

                        val allItems: MutableList<FAZAudioItem> = mutableListOf()

                        // The root object is the episode itself; it keeps its info URL and goes
                        // first in allItems.
                        val episodeItem: FAZAudioItem = FAZAudioItem(json)
                        episodeItem.setPodcastInfoUrl(podcastInfoUrl)

                        allItems.add(episodeItem)

                        json?.optJSONArray("playlist")?.let { playlistItems ->
                            for (i in 0..(playlistItems.length() - 1)) {
                                val itemObj = playlistItems.optJSONObject(i);
                                if (itemObj != null){

                                    val item = FAZAudioItem(itemObj)
                                    // When a playlist entry equals the episode, the episodeItem
                                    // instance is added instead, so the copy that carries the info
                                    // URL is the one merged.
                                    if (item == episodeItem){
                                        allItems.add(episodeItem)
                                    }else{
                                        allItems.add(item)
                                    }
                                }
                            }
                        }

                        // Merge items

                        synchronized(this@FAZAudioContentManager){
                            // Runs under the same lock as findItem, load and save, so readers
                            // never see a half-merged list; save re-enters this monitor through
                            // @Synchronized.
                            for (nextItem in allItems){
                                // Matching uses FAZAudioItem's equals, so duplicates in allItems
                                // are added only once.
                                val indexExisting = mItems.indexOf(nextItem)

                                if (indexExisting == -1) {
                                    mItems.add(nextItem)
                                }else{
                                    // replaces items without content url with items with

                                    if (nextItem.contentUrl != null){
                                        // An existing item is replaced only when it has no content
                                        // URL and the new one has one. The replacement goes to the
                                        // end, which changes the order. Otherwise the existing
                                        // item stays.
                                        if (mItems.get(indexExisting).contentUrl == null){
                                            mItems.removeAt(indexExisting)
                                            mItems.add(nextItem)
                                        }
                                    }
                                }
                            }

                            save()
                        }

                        // AsyncTask delivers this value to onProgressUpdate on the main thread,
                        // which posts the finished event.
                        publishProgress(episodeItem)

                        continue
                    }
                }catch (ignore: Throwable){

                }

                EV.post(EV_CONTENT_UPDATE_FAILED, podcastInfoUrl)
            }

            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()

            // Runs on the main thread before doInBackground; the started event uses
            // postMultiProcess, while finished and failed use post.
            EV.postMultiProcess(EV_CONTENT_UPDATE_STARTED, null)
        }

        override fun onProgressUpdate(vararg values: FAZAudioItem?) {
            super.onProgressUpdate(*values)

            for (nextItem in values){
                EV.post(EV_CONTENT_UPDATE_FINISHED, nextItem)
            }
        }
    }
}

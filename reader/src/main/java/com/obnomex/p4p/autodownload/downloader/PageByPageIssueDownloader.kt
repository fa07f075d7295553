/*
 * Downloads an issue one page at a time. Each page's zip is fetched over HTTP, unpacked into the
 * issue's document directory with any nested zips expanded, and then checked by the pages map.
 * onCustomCheck must run first, because it sets pdfDir and pagesMap, which every later method
 * reads; it then hands control to downloadPages, which walks the pages in order and retries each
 * one through downloadPage. errorMessage holds the reason left by the most recent failed download
 * or extraction, and it is sent to tracking when a page finally gives up.
 */
package com.obnomex.p4p.autodownload.downloader

import android.net.Uri
import com.obnomex.p4p.core.App
import com.obnomex.p4p.model.Issue
import com.obnomex.p4p.policies.storage.IssueDirEvent
import com.obnomex.p4p.policies.storage.download.zip.ZipDir
import com.obnomex.pdf.PdfPPDService
import com.obnomex.pdf.engine.PPDPagesMap
import com.obnomex.util.FilesUtil
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.Vector
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

internal class PageByPageIssueDownloader(
        issueId: Int,
        updateProgress: suspend (issue: Issue, progress: Int) -> Unit
) : IssueDownloader(issueId, updateProgress) {

    companion object {
        private const val TAG = "PageByPageIssueDownloader"
    }

    override val logTag = TAG
    /**
     * Written by downloadPage and extractPage whenever they fail, so it holds the reason from the
     * last failure that set it.
     */
    var errorMessage: String? = null

    private val storagePolicy by lazy { App.get().storagePolicy }
    private val downloadPolicy by lazy { App.get().downloadPolicy }
    private val userIdPolicy by lazy { App.get().userIdPolicy }

    /**
     * Assigned in onCustomCheck; extraction, copying and pages-map reads depend on it being set
     * first.
     */
    private lateinit var pdfDir: File
    private lateinit var pagesMap: PPDPagesMap

    /**
     * Does nothing unless issueState is 3; a missing directory or pages map marks the download
     * FAILED before any page is requested.
     */
    override suspend fun onCustomCheck() {
        if (issueState != 3)
            return

        val pdfDir = storagePolicy.getIssueDirForDoc(issue)?.dirFile
        if (pdfDir == null) {
            log("downloadPages | failed! no pdfDir")
            updateStatus(Result.FAILED)
            return
        }

        this.pdfDir = pdfDir
        // The run block returns from onCustomCheck itself, so downloadPages is never reached when
        // no pages map loads.
        this.pagesMap = PdfPPDService.loadPagesMap(pdfDir) ?: kotlin.run {
            log("downloadPages | failed! no pagesMap")
            updateStatus(Result.FAILED)
            return
        }

        downloadPages()
    }

    override fun onIssueDirUpdate(dirEvent: IssueDirEvent, zipDir: ZipDir) {
        if (dirEvent.isDownloadProgress)
            updateStatus(Result.IN_PROGRESS)
        else if (dirEvent.isError)
            updateStatus(Result.FAILED)

        // Integer division by the issue's pagesCount, so any fraction is dropped.
        updateProgress(zipDir.getDownloadProgress(100).div(zipDir.issue.pagesCount))
    }

    /**
     * Downloads one page's zip and unpacks it, then returns whether the page passes
     * verifyAndPreparePage; any thrown error yields false so the caller can retry.
     */
    private suspend fun downloadPage(page: PPDPagesMap.PPDPage): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val pageNo = page.pageNo
                val zipFile = PdfPPDService.getPartZipFile(pdfDir, pageNo)
                log("downloadPage | page: $pageNo, zipFile: $zipFile")

                val akamaiUrl = issue.pdfAkamaiZipPPDUrlTemplate?.let {
                    String.format(it, pageNo)
                }
                log("downloadPage | akamaiUrl: $akamaiUrl")

                // True only when an issue-specific template exists and its download returned
                // false; with no template it stays false.
                val akamaiFailed = akamaiUrl != null && !downloadPage(parseDownloadUrl(akamaiUrl, false), zipFile)
                log("downloadPage | akamaiFailed: $akamaiFailed")

                val url = String.format(issue.pdfZipPPDUrlTemplate, pageNo)
                log("downloadPage | url: $url")
                // If the templated URL succeeded, the main URL is never requested. Otherwise the
                // main URL is fetched, with the AKAMAIFAILED flag added only when the templated
                // attempt failed.
                val success = (akamaiUrl != null && !akamaiFailed) || downloadPage(parseDownloadUrl(url, akamaiFailed), zipFile)
                log("downloadPage | success: $success")

                if (success) {
                    val extracted = extractPage(zipFile)
                    log("downloadPage | extracted: $extracted")
                    // verifyAndPreparePage is called only after a successful extraction.
                    return@withContext (extracted && page.verifyAndPreparePage())
                } else {
                    errorMessage = "DOWNLOAD FAILED"
                    return@withContext false
                }
            } catch (e: Throwable) {
                log("downloadPage | failed! $e")
                e.printStackTrace()
                return@withContext false
            }
        }
    }

    /**
     * Stops at the first page that cannot be obtained and marks the whole issue FAILED; otherwise
     * it reports progress after each page.
     */
    private suspend fun downloadPages() {
        withContext(Dispatchers.IO) {
            log("downloadPages | issue: $issue")

            updateStatus(Result.IN_PROGRESS)

            for (p in 0 until pagesMap.pageCount) {
                // Pages the map cannot return are skipped here, but they still count against the
                // final all-available check.
                val page = pagesMap.getPageAt(p) ?: continue
                val pageNo = page.pageNo
                log("downloadPages | page: $pageNo")
                // A page that already verifies is not downloaded again.
                var success = page.verifyAndPreparePage()
                var tries = 0
                // tries runs from 0 to 5, giving at most six attempts, with a 200 ms pause before
                // every attempt but the first.
                while (!success && tries <= 5) {
                    if (tries > 0)
                        delay(200L)
                    success = downloadPage(page)
                    log("downloadPages | page: $pageNo | tried ${++tries} time(s) | downloaded: $success")
                }

                if (!success) {
                    log("downloadPages | failed to download $pageNo page")
                    errorMessage?.let {
                        App.get().p4pTracking().trackPageByPageDownloadFail(pdfDir, pageNo, it)
                    }
                    updateStatus(Result.FAILED)
                    return@withContext
                }

                // For example, 3 available pages out of 8 gives 300 / 8 = 37.
                val progress = pagesMap.pagesAvailable.count { it }
                        .times(100).div(pagesMap.pageCount)
                updateProgress(progress)
                updateProgress(issue, progress)
            }

            // SUCCESS requires every entry of pagesAvailable to be true, including pages skipped
            // above.
            val finalResult = if (pagesMap.pagesAvailable.all { it }) Result.SUCCESS else Result.FAILED
            updateStatus(finalResult)
        }
    }

    /**
     * Unpacks a downloaded page zip into pdfDir and expands one level of nested zips; on success
     * it deletes the page zip and the nested copies.
     */
    private suspend fun extractPage(zipFile: File): Boolean {
        return withContext(Dispatchers.IO) {
            val bufferSize = 128 * 1024
            val buffer = ByteArray(bufferSize)
            // distinguishes a failure to open the zip from a failure while unpacking it
            var zipOpened = false

            try {
                val pdfZip = ZipFile(zipFile)
                zipOpened = true
                val inZipFileNames = Vector<String>(5)
                var inZipFiles: Vector<ZipFile>

                try {
                // The first pass records the names of nested .zip entries; the second pass copies
                // every file entry, nested zips included, into pdfDir.
                Collections.list(pdfZip.entries())
                        .filter { !it.isDirectory }
                        .filter { it.name.endsWith(".zip") }
                        .forEach { inZipFileNames.add(it.name) }
                Collections.list(pdfZip.entries())
                        .filter { !it.isDirectory }
                        .forEach { copyEntry(pdfZip, it, buffer) }
                } finally {
                pdfZip.close()
                }

                // A plain zip with no nested archives is finished once its entries are copied.
                if (inZipFileNames.isEmpty()) {
                    log("extractPage | success ${zipFile.name}")
                    zipFile.delete()

                    return@withContext true
                }

                inZipFiles = Vector(5)
                try {
                // Nested archives are reopened from the copies just written into pdfDir.
                inZipFileNames.forEach { inZipFiles.add(ZipFile(File(pdfDir, it))) }

                for (inZipFile in inZipFiles) {
                    Collections.list(inZipFile.entries())
                            .filter { !it.isDirectory }
                            .forEach { copyEntry(inZipFile, it, buffer).let { copiedFile ->
                                if (copiedFile.name.endsWith(".zip")) {
                                    // An entry that is itself a zip is unpacked into a sibling
                                    // directory named with dots turned into underscores, so
                                    // "a.zip" becomes "a_zip".
                                    FilesUtil.zipFileUnpack(copiedFile,
                                            File(pdfDir, copiedFile.name.replace('.', '_')),
                                            true)
                                }
                            } }
                    inZipFile.close()
                }
                } finally {
                    // This also closes the nested archives that were opened before any failure,
                    // and closing an already closed ZipFile has no effect.
                    inZipFiles.forEach { it.close() }
                }
                inZipFileNames.forEach { File(pdfDir, it).delete() }
                zipFile.delete()

                return@withContext true
            } catch (e: Throwable) {
                // The page zip is deleted on failure, so the next attempt downloads it from the
                // beginning.
                errorMessage = if (zipOpened) "UNZIP FILE" else "OPEN ZIP FILE"
                zipFile.delete()
                log("extractPage | failed! $e")
                e.printStackTrace()
                return@withContext false
            }
        }
    }

    /**
     * Writes one entry to pdfDir under its entry name and returns the written file.
     */
    @Suppress("NAME_SHADOWING")
    private fun copyEntry(zip: ZipFile, entry: ZipEntry, buffer: ByteArray): File {
        val outFile = File(pdfDir, entry.name)
        // Rejects entries such as "../x" whose resolved path falls outside pdfDir; the thrown
        // exception ends extraction through extractPage's catch.
        if (!outFile.canonicalPath.startsWith(pdfDir.canonicalPath))
            throw SecurityException("zt")
        val dir = outFile.parentFile!!
        if (!dir.exists())
            dir.mkdirs()

        FileOutputStream(outFile).use { fos ->
            zip.getInputStream(entry).use { zis ->
                var read = zis.read(buffer)

                // Copying stops once read returns 0 or -1.
                while (read > 0) {
                    fos.write(buffer, 0, read)
                    read = zis.read(buffer)
                }
            }
        }
        return outFile
    }

    /**
     * Fetches url into zipFile, resuming from the current file length when part of it already
     * exists, and returns false after deleting the file on any error.
     */
    @Suppress("NAME_SHADOWING")
    private suspend fun downloadPage(url: String, zipFile: File): Boolean {
        return withContext(Dispatchers.IO) {
            val bufSize = 128 * 1024
            val buffer = ByteArray(bufSize)

            try {
                // The length is taken before the existence check; a missing file reports 0, so the
                // request asks for the whole file.
                var downloadedBytes = zipFile.length()
                if (!zipFile.exists()) zipFile.createNewFile()

                val builder = Request.Builder().url(url)
                        .header("User-Agent", App.get().p4pInstanceParams().userAgent)

                if (downloadedBytes > 0) {
                    log("downloadPage | start with range from ${downloadedBytes} for: ${zipFile.parentFile?.name}")
                    // For example, a 4096-byte partial file requests "bytes=4096-".
                    builder.header("Range", "bytes=${downloadedBytes}-")
                } else {
                    log("downloadPage | start for: ${zipFile.parentFile?.name}")
                }

                val request = builder.build()

                val resp = App.get().p4pHttp().p4PHttpClient.newCall(request).execute()
                if (resp.code < 400) {
                    // Only a 206 reply appends to the partial file; any other accepted code, such
                    // as 200, overwrites it from the start.
                    FileOutputStream(zipFile, resp.code == 206).use { fos ->
                        resp.body!!.byteStream().use { zis ->
                            var read = zis.read(buffer)

                            while (read > 0) {
                                fos.write(buffer, 0, read)
                                downloadedBytes += read

                                // 131072 / 25600 is 5 in integer math, so each chunk waits 5 ms,
                                // which slows the download down.
                                delay(bufSize / (25 * 1024).toLong())

                                read = FilesUtil.readStreamToFillBuffer(zis, buffer)
                            }
                        }
                    }
                } else {
                    resp.close()
                    // The thrown exception is caught below, so a bad status also deletes the file
                    // and returns false.
                    throw Exception("Bad HTTP response-${resp.code} ${resp.message}")
                }
                return@withContext true
            } catch (e: Throwable) {
                log("downloadPage | failed! $e")
                e.printStackTrace()
                // Deleting the partial file means a retry sends no Range header.
                zipFile.delete()
                return@withContext false
            }
        }
    }

    internal fun parseDownloadUrl(url: String, akamaiFailed: Boolean): String {
        if (downloadPolicy.isSecureDownload) {
            try {
                val userId = userIdPolicy.userId
                val builder = Uri.parse(url).buildUpon()
                        .scheme("https")
                        .appendQueryParameter("UDID", userId.udid)
                        .appendQueryParameter("APPID", userId.appId)
                        .appendQueryParameter("SSOID", userId.p4pSsoId ?: "")

                if (akamaiFailed)
                    builder.appendQueryParameter("AKAMAIFAILED", "1")

                return builder.build().toString()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        return url
    }
}

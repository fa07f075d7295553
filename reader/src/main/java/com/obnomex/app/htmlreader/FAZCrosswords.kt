/*
 * Recognizes crossword links by host and adds access parameters to them before they are opened.
 * The host list is built once per instance from a JSON array in the app parameters, or from the
 * built-in defaults, and is lowercased so matching ignores case. isCrosswordUrl gates
 * crosswordsAuthenticatedUrl, which returns any other URL unchanged.
 */
package com.obnomex.app.htmlreader

import android.net.Uri
import com.obnomex.app.model.FAZExternalAbo
import com.obnomex.p4p.core.App
import com.obnomex.p4p.model.Issue
import java.util.Locale
import org.json.JSONArray

class FAZCrosswords {

    /**
     * Any failure reading or parsing the parameter falls back to the defaults, but a parameter
     * that parses to an empty array gives an empty list, so no URL matches.
     */
    val crosswordsHosts :List<String> =
        try{
            val hosts = App.get().state.p4PAppData.parameters.optString("crosswordsHost",null)
            val ja = JSONArray(hosts)
            val urls = arrayListOf<String>()
            for(i in 0 until ja.length()) {
                ja.optString(i).lowercase(Locale.ROOT).let { urldStr->
                    urls.add(urldStr)
                }
            }
            urls
        }catch (e:Throwable){
            null
        } ?: DEFAULT_CROSSWORDS_URLS.map {
            it.lowercase(Locale.ROOT)
        }

    /**
     * Each parameter is added only when the URL lacks it, so repeated calls don't duplicate it;
     * e.g. ?a=1 with a valid hash and document access becomes ?a=1&ssoIdHash=<hash>&hasIAP=true. A
     * null or empty hash is skipped.
     */
    fun crosswordsAuthenticatedUrl(urlString: String, issue: Issue?): String {
        if(!isCrosswordUrl(urlString)){
            return urlString
        }
        val url = Uri.parse(urlString)
        val urlBuider = url.buildUpon()
        val accessPolicy = App.get().accessPolicy

        val fazExternalAbo = accessPolicy.firstValidExternalAbo
        if (url.getQueryParameter("ssoIdHash") == null && fazExternalAbo?.isValid == true == true && fazExternalAbo is FAZExternalAbo) {
            val ssoIdHash = fazExternalAbo.currentSsoIDHash
            if (ssoIdHash?.isNotEmpty() == true) { urlBuider.appendQueryParameter("ssoIdHash", ssoIdHash) }
        }
        if (url.getQueryParameter("hasIAP") == null && issue != null && accessPolicy.hasDocAccess(issue)) {
            urlBuider.appendQueryParameter("hasIAP", "true")
        }
        return urlBuider.build().toString()
    }

    fun isCrosswordUrl(urlString: String): Boolean {
        val url = Uri.parse(urlString)
        // A URL without a host gives null, which is never in the list.
        return crosswordsHosts.contains(url.host?.lowercase(Locale.ROOT))
    }

    companion object {
        val DEFAULT_CROSSWORDS_URLS = arrayOf("puzzle-host-a.example","puzzle-host-b.example")
    }
}

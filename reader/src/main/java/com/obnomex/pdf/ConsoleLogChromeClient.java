/*
 * Forwards WebView JavaScript console messages to the Android info log as source, line and
 * message, under the HTML5 activity's tag.
 */
package com.obnomex.pdf;

import android.util.Log;
import android.webkit.WebChromeClient;

final class ConsoleLogChromeClient extends WebChromeClient {
    @Override
    public final void onConsoleMessage(String msg, int line, String sourceID) {
        Log.i(PdfHTML5Activity.TAG, sourceID + "/line:" + line + "/msg: " + msg);
    }
}

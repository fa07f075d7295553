package com.obnomex.util.print;

import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

/**
 * Printing of HTML content (the HTML reader's article print): the web view's content goes to the
 * system print service as one job.
 */
public class PrintUtils {

    /**
     * Printing needs the print framework (Android 4.4).
     */
    public static boolean isPrintingAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Starts a print job named jobName for the web view's content; the system print dialog lets the
     * user pick the printer (or a PDF). Does nothing where printing is not available.
     */
    public static void printHTMLContent(String jobName, Context context, WebView webView) {
        if (!isPrintingAvailable() || context == null || webView == null) return;
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) return;
        printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
    }
}

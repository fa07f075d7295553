/*
 * Builds the local HTML content of a coupon message in the background: it fetches a template from
 * the URL in the message text, fills placeholder tags from the user's coupon access items, writes
 * the result to the message's index.html, marks the message as HTML, confirms it and posts
 * "evInappMessageContentUpdated". Only the first parameter is used. Every failure returns false
 * through error, which also confirms the message whenever it was read, so a failed coupon is not
 * retried.
 */
package com.obnomex.p4p.inappmsg;

import android.annotation.SuppressLint;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PAsyncTask;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4plib.R;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;

public class InappMessageCouponTask extends P4PAsyncTask<InappMessage, Void, Boolean> {
    public static final String TAG_COUPON_ABO_START_DATE = "{{COUPON_ABO_START_DATE}}";
    public static final String TAG_COUPON_ABO_END_DATE   = "{{COUPON_ABO_END_DATE}}";
    public static final String TAG_COUPON_DAYS           = "{{COUPON_DAYS}}";
    public static final String TAG_COUPON_PDF_PLACE      = "{{COUPON_PDF_PLACE}}";
    public static final String TAG_COUPON_SINGLE_ISSUE   = "{{COUPON_SINGLE_ISSUE}}";
    public static final String TAG_COUPON_PDF_PLACES     = "{{COUPON_PDF_PLACES}}";
    public static final String TAG_COUPON_SINGLE_ISSUES  = "{{COUPON_SINGLE_ISSUES}}";

    /**
     * Confirms only when msg is non-null and confirmed is true, and always returns false so
     * callers can return its result directly.
     */
    protected boolean error(InappMessage msg, boolean confirmed) {
        if (msg != null && confirmed) {
            App.get().getState().getP4PAppData().getInappMessage().confirmMessage(msg);
        }

        return false;
    }

    @SuppressLint("StringFormatMatches")
	@Override
    protected Boolean doInBackground(InappMessage... params) {
        InappMessage msg = null;
        FileOutputStream fos = null;

        try {

            msg = params[0];

            // A message without a couponCode key is confirmed and dropped before any download.
            String couponCode = msg.getStrParam("couponCode", null);
            if (couponCode == null)
                return error(msg, true);

            // The first-place format takes name, days, start and end date; the per-place format
            // takes the name; both issue formats take name and release date.
            DateFormat fmt = new SimpleGMTDateFormat(App.get().getString(R.string.couponInappMsgDateFormat));
            String firstPdfPlaceFormat = App.get().getString(R.string.couponInappMsgFirstPdfPlaceFormat);
            String pdfPlaceFormat = App.get().getString(R.string.couponInappMsgPdfPlaceFormat);
            String firstSingleIssueFormat = App.get().getString(R.string.couponInappMsgFirstSingleIssueFormat);
            String singleIssueFormat = App.get().getString(R.string.couponInappMsgSingleIssueFormat);

            // A blocking GET, which runs here on the background thread.
            HttpHelper.Response<String> resp = HttpHelper.RequestGet(msg.getMessgeText());
            if (!resp.commStatusOk())
                return error(msg, true);

            String content = null;
            String days = null;
            String startDate = null;
            String endDate = null;
            String pdfPlace = null, singleIssue = null;
            StringBuilder pdfPlaces = new StringBuilder();
            StringBuilder singleIssues = new StringBuilder();
            PdfPlaces places = App.get().getState().getPdfPlaces();

            // Only coupon products count. For ABO items, the first one alone sets days, dates and
            // the single place text, while every one adds a line to the list; e.g. two items of 30
            // and 60 days give days "30" and two list lines.
            for (AccessItem item : App.get().getAccessPolicy().getAccessModel().getItems()) {
                if (!AboProduct.productIdIsCoupon(item.getProductId()))
                    continue;

                if (item.getType() == AccessItem.TYPE.ABO) {
                    // If no group or issue matches the id, getName throws and the catch below
                    // reports failure.
                    Group place = places.findGroupById(item.getGroupId());

                    if (pdfPlace == null) {
                        days = Integer.toString(item.getDays());
                        // A missing start or end date becomes an empty string rather than null.
                        startDate = item.getStartDate() == null ? "" : fmt.format(item.getStartDate());
                        endDate = item.getEndDate() == null ? "" : fmt.format(item.getEndDate());

                        pdfPlace = String.format(firstPdfPlaceFormat, place.getName(), days, startDate, endDate);
                    }

                    pdfPlaces.append(String.format(pdfPlaceFormat, place.getName()));
                }
                else if (item.getType() == AccessItem.TYPE.SINGLE) {
                    Issue issue = places.findDocumentById(item.getDocId());

                    if (singleIssue == null) {
                        singleIssue = String.format(firstSingleIssueFormat, issue.getName(), fmt.format(issue.getReleaseDateFull()));
                    }

                    singleIssues.append(String.format(singleIssueFormat, issue.getName(), fmt.format(issue.getReleaseDateFull())));
                }
            }

            content = resp.getContent();

            // Tags with no matching item are replaced by empty text; replace covers every
            // occurrence. The singular and plural tags differ before the closing braces, so
            // replacing one leaves the other intact.
            if (days != null)
                content = content.replace(TAG_COUPON_DAYS, days);
            else
                content = content.replace(TAG_COUPON_DAYS, "");

            if (startDate != null)
                content = content.replace(TAG_COUPON_ABO_START_DATE, startDate);
            else
                content = content.replace(TAG_COUPON_ABO_START_DATE, "");

            if (endDate != null)
                content = content.replace(TAG_COUPON_ABO_END_DATE, endDate);
            else
                content = content.replace(TAG_COUPON_ABO_END_DATE, "");

            if (pdfPlace != null)
                content = content.replace(TAG_COUPON_PDF_PLACE, pdfPlace);
            else
                content = content.replace(TAG_COUPON_PDF_PLACE, "");

            if (singleIssue != null)
                content = content.replace(TAG_COUPON_SINGLE_ISSUE, singleIssue);
            else
                content = content.replace(TAG_COUPON_SINGLE_ISSUE, "");

            // An empty builder replaces the list tags with "".
            content = content.replace(TAG_COUPON_SINGLE_ISSUES, singleIssues.toString());
            content = content.replace(TAG_COUPON_PDF_PLACES, pdfPlaces.toString());

            // SAVE CONTENT TO LOCAL FS

            File dir = msg.getDownloadedHtmlMsgDir();
            if (!dir.isDirectory())
                dir.mkdirs();

            File msgFile = new File(dir, InappMessage.DOWNLOADED_HTML_FILENAME);
            if (!msgFile.exists())
                msgFile.createNewFile();

            // Overwrites any earlier content, encoded as UTF-8.
            fos = new FileOutputStream(msgFile);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "utf-8"));
            pw.print(content);
            pw.flush();
            // Closing the writer also closes fos; the second close in finally then has no effect.
            pw.close();

            // The type is switched to HTML in both field and JSON before confirming, so the
            // confirmed copy carries it.
            msg.markAsHtml();

            App.get().getState().getP4PAppData().getInappMessage().confirmMessage(msg);

            EV.post("evInappMessageContentUpdated", msg);
            return true;
        }
        catch (Throwable t) {
            // Any exception, including lookup or write failures, still confirms the message and
            // returns false.
            return error(msg, true);
        } finally {
            try {
                // fos is null when the failure came before the file was opened; the resulting
                // exception is swallowed.
                fos.close();
            } catch (Throwable e) {}
        }
    }
}

/*
 * Builds share text for an article and hands it to a chosen target app, then reports the share to
 * tracking. A subclass supplies the article, group name and Woche flag through the abstract
 * methods, and the share methods read them at each call. A result arriving with one of the three
 * request codes goes to onActivityResult, which takes the picked component's package and passes it
 * to share; share routes by package to a target-specific method, then records the matching ShareTo
 * value. Every shareTo method catches any Throwable and returns true unless something inside
 * threw.
 */
package com.obnomex.app.htmlreader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.text.Html;

import androidx.annotation.NonNull;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.obnomex.app.R;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.model.ShareHelper;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.util.AppsUtil;
import com.obnomex.util.ShareUtil;

import java.net.URLEncoder;

/**
 * Abstract so that the owner of the Activity supplies the article and labels; the concrete share
 * logic is all here.
 */
public abstract class HtmlShareHelper {
    /**
     * This and callbackManager are created only when the Facebook SDK was already initialized at
     * construction; otherwise both stay null.
     */
    protected ShareDialog shareDialog;
    protected CallbackManager callbackManager;
    private Activity mActivity;

    /**
     * Request codes recognized by onActivityResult; only the toolbar code sets the isFromToolbar
     * flag that is passed on to tracking.
     */
    public static final int REQUEST_CODE_SHARE_ACTIVITY_PICK_TOOLBAR = 1;
    public static final int REQUEST_CODE_SHARE_ACTIVITY_PICK_INSIDE = 2;
    public static final int REQUEST_CODE_SHARE_ACTIVITY_PICK_GALLERY = 3;

    /**
     * The Activity is kept for string lookup and for starting every share Intent, so it must be
     * the one whose results reach onActivityResult.
     */
    public HtmlShareHelper(Activity activity){
        mActivity = activity;
        if(FacebookSdk.isInitialized()){
            callbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(mActivity);
        }
    }

    /**
     * Called at share time, and by each shareTo method when it is passed a null article, so it
     * should return the article current at that moment.
     */
    abstract public FAZHtmlArticle getArticle();
    abstract public String getGroupName();
    /**
     * Selects the Woche variants of the share text, mail subject and Twitter format resources.
     */
    abstract public boolean isWoche();

    /**
     * Returns null for a null article instead of throwing.
     */
    public String getArticleHeadline(FAZHtmlArticle article){
        if(article!=null)
            return article.getHeadline();

        return null;
    }

    public String getArticleShareUrl(FAZHtmlArticle article){
        if(article!=null)
            return article.getShareUrl();
        return null;
    }

    /**
     * Fills the format resource with headline, share URL plus trackingKey, and group name, in that
     * order; a share URL u with key "?GEPC=s1" becomes u?GEPC=s1 in the second slot.
     */
    private String getShareText(FAZHtmlArticle article, @NonNull String trackingKey){
        int resString= isWoche()? R.string.share_text_wocheplus : R.string.share_text_defaultplus;
        return String.format(mActivity.getString(resString), getArticleHeadline(article), getArticleShareUrl(article)+trackingKey, getGroupName());
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Forwarded before the switch so the Facebook share dialog's result reaches the SDK
        // whatever the request code is.
        if(callbackManager!=null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        boolean isFromToolbar = false;
        switch(requestCode) {

            // No break here: the toolbar case sets the flag and falls through to the shared
            // handling below.
            case REQUEST_CODE_SHARE_ACTIVITY_PICK_TOOLBAR:
                isFromToolbar = true;
            case REQUEST_CODE_SHARE_ACTIVITY_PICK_INSIDE:
            case REQUEST_CODE_SHARE_ACTIVITY_PICK_GALLERY:

                // With no result Intent there is nothing to route, so neither share nor tracking
                // happens.
                if (data == null)
                    return;

                // The returned Intent's component names the app that was picked; only its package
                // name is used for routing.
                String packageName = data.getComponent().getPackageName();
                // The article comes from getArticle() at result time, not from the moment the
                // picker was opened.
                share(getArticle(),packageName, isFromToolbar);
                break;
        }
    }

    public void share(FAZHtmlArticle article, String packageName, boolean isFromToolbar) {

        // Stays ShareToUnknown for the SMS and fallback branches, so tracking records those shares
        // as unknown.
        ShareHelper.ShareTo shareTo = ShareHelper.ShareTo.ShareToUnknown;

        // Unterscheidung nach Package
        if (packageName.contains("mail") || packageName.equals("com.google.android.gm")) {

            // Any package whose name contains "mail" matches here, and because this check comes
            // first it wins over every later branch.
            shareToMail(article, packageName);
            shareTo = ShareHelper.ShareTo.ShareToMail;

        } else if (packageName.equals("com.google.android.apps.plus")) {

            shareToGooglePlus(article);
            shareTo = ShareHelper.ShareTo.ShareToGooglePlus;

        } else if (packageName.equals("com.facebook.katana")) {

            shareToFacebook(article);
            shareTo = ShareHelper.ShareTo.ShareToFacebook;

        } else if (packageName.equals("com.facebook.orca")) {

            shareToFacebookMessenger(article);
            shareTo = ShareHelper.ShareTo.ShareToFacebookMessenger;

        } else if (packageName.equals("com.twitter.android")) {

            shareToTwitter(article);
            shareTo = ShareHelper.ShareTo.ShareToTwitter;

        } else if (packageName.equals("com.whatsapp")) {

            shareToWhatsApp(article);
            shareTo = ShareHelper.ShareTo.ShareToWhatsApp;

        } else if (packageName.equals("com.xing.android")) {

            shareToXING(article);
            shareTo = ShareHelper.ShareTo.ShareToXing;

        } else if (packageName.equals("com.linkedin.android")) {

            shareToLinkedIn(article);
            shareTo = ShareHelper.ShareTo.ShareToLinkedIn;

        } else if (packageName.equals("com.ideashower.readitlater.pro")) {

            shareToPocket(article);
            shareTo = ShareHelper.ShareTo.ShareToPocket;

        } else if (packageName.equals(Telephony.Sms.getDefaultSmsPackage(mActivity))) {

            // Compared with the device's current default SMS app, so which package lands here
            // depends on the device settings.
            shareToSMS(article, packageName);

        } else {

            // Passes null, so shareToDefault falls back to getArticle() rather than the article
            // given to share.
            shareToDefault(null,packageName);
        }

        // Any tracking failure is swallowed so it never reaches the caller after the share Intent
        // has already started.
        try {
            FAZTrackingManager.get().trackShareArticlePage(article, shareTo, isFromToolbar);
        }
        catch(Throwable t){}
    }

    /**
     * Sends to whatever package was picked, with the "?GEPC=s9" suffix on the URL.
     */
    public boolean shareToDefault(FAZHtmlArticle article, String packageName){
        try {
            if(article==null)
                article = getArticle();

            int resString= isWoche()? R.string.share_text_wocheplus : R.string.share_text_default;
            // Woche shares get the formatted text; otherwise the text is only the suffixed URL,
            // e.g. share URL u gives u?GEPC=s9.
            String shareText = isWoche()? String.format(mActivity.getString(resString), getArticleHeadline(article), getArticleShareUrl(article)+"?GEPC=s9") : getArticleShareUrl(article)+"?GEPC=s9";

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");
            // Setting the package sends the Intent straight to that app without a chooser; if no
            // activity there can handle it, startActivity throws and the method returns false.
            intent.setPackage(packageName);
            mActivity.startActivity(intent);

            return true;
        }
        catch(Throwable t){ t.printStackTrace(); }
        return false;
    }

    public boolean shareToFacebook(FAZHtmlArticle article) {
        try {
            if(article==null)
                article = getArticle();

            // When the dialog cannot show link content, nothing is displayed and the method still
            // returns true.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle(getArticleHeadline(article))
                        .setContentUrl(Uri.parse(getArticleShareUrl(article)+"?GEPC=s2"))
                        .build();
                // If shareDialog was never created, this call throws and the catch turns it into a
                // false return.
                shareDialog.show(linkContent);
            }

            return true;
        }
        catch(Throwable t){ t.printStackTrace(); }
        return false;
    }

    public boolean shareToFacebookMessenger(FAZHtmlArticle article){
        try {
            if(article==null)
                article = getArticle();

            int resString= isWoche()? R.string.share_text_wocheplus : R.string.share_text_default;
            // Same text rule as shareToDefault, with its own suffix "?GEPC=s74".
            String shareText = isWoche()? String.format(mActivity.getString(resString), getArticleHeadline(article), getArticleShareUrl(article)+"?GEPC=s74") : getArticleShareUrl(article)+"?GEPC=s74";

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");
            intent.setPackage("com.facebook.orca");
            mActivity.startActivity(intent);

            return true;
        }
        catch(Throwable t){ t.printStackTrace(); }
        return false;
    }

    public boolean shareToGooglePlus(FAZHtmlArticle article){
        try {
            if(article==null)
                article = getArticle();

            // Uses the shared getShareText format; each target differs only in its suffix and
            // package.
            String shareText = getShareText(article,"?GEPC=s4");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");
            intent.setPackage("com.google.android.apps.plus");
            mActivity.startActivity(intent);

            return true;
        }
        catch(Throwable t){ t.printStackTrace(); }
        return false;
    }

    public boolean shareToLinkedIn(FAZHtmlArticle article) {
        try {
            if(article==null)
                article = getArticle();

            String shareText = getShareText(article,"?GEPC=s10");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");
            intent.setPackage("com.linkedin.android");
            mActivity.startActivity(intent);

            return true;
        }
        catch(Throwable t){ t.printStackTrace(); }
        return false;

    }

    public boolean shareToMail(FAZHtmlArticle article) {
        try {
            if(article==null)
                article = getArticle();

            String shareText = getShareText(article,"?GEPC=s5");
            // Line breaks become <br/> so they survive any later HTML parsing of the text.
            shareText = shareText.replace("\n", "<br/>");

            // The subject resource is filled with headline and group name, without the URL.
            int resString= isWoche()? R.string.share_mail_subject_wocheplus : R.string.share_mail_subject_default;
            String shareSubject = mActivity.getString(resString, getArticleHeadline(article), getGroupName());
            ShareUtil.sharePlainTextViaMail(mActivity, shareSubject, shareText, shareText);

            return true;
        }
        catch(Throwable t){ t.printStackTrace(); }
        return false;
    }

    public boolean shareToPocket(FAZHtmlArticle article) {
        try {
            if(article==null)
                article = getArticle();

            String shareText = getShareText(article,"?GEPC=s15");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");
            intent.setPackage("com.ideashower.readitlater.pro");
            mActivity.startActivity(intent);

            return true;
        }
        catch(Throwable t){ t.printStackTrace(); }
        return false;
    }

    public boolean shareToSMS(FAZHtmlArticle article, String packageName){
        try {
            if(article==null)
                article = getArticle();

            // The suffix here is "?GEPC=Share_SMS", not a short code like the other targets.
            String shareText = getShareText(article,"?GEPC=Share_SMS");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");
            intent.setPackage(packageName);
            mActivity.startActivity(intent);

            return true;
        }
        catch(Throwable t){ t.printStackTrace(); }
        return false;
    }

    public boolean shareToTwitter(FAZHtmlArticle article) {
        try {
            if(article==null)
                article = getArticle();

            // Twitter
            if(AppsUtil.isAppInstalled(mActivity, "com.twitter.android")) {

                // Installed app: a Twitter-specific format with headline and suffixed URL is sent
                // to it directly as EXTRA_TEXT.
                int resString= isWoche()? R.string.share_twitter_wocheplus : R.string.share_twitter_default;
                String shareText = String.format(mActivity.getString(resString), getArticleHeadline(article), getArticleShareUrl(article)+"?GEPC=s3");

                Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                tweetIntent.setType("text/plain");
                tweetIntent.setPackage("com.twitter.android");
                tweetIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                mActivity.startActivity(tweetIntent);

            } else {

                // Not installed: the web format resource is filled and opened as a URL with
                // ACTION_VIEW instead.
                int resString= isWoche()? R.string.share_twitterweb_wocheplus : R.string.share_twitterweb_default;
                // Both values are URL-encoded because they are placed inside a URL; a headline "A
                // & B" becomes "A+%26+B", and the "?" and "=" of the suffix become %3F and %3D.
                String shareText = String.format(mActivity.getString(resString)
                        , URLEncoder.encode(getArticleHeadline(article), "utf-8")
                        , URLEncoder.encode(getArticleShareUrl(article)+"?GEPC=s3", "utf-8"));

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareText));
                mActivity.startActivity(intent);
            }

            return true;
        }
        catch(Throwable t){ t.printStackTrace(); }
        return false;
    }

    public boolean shareToWhatsApp(FAZHtmlArticle article) {
        try {
            if(article==null)
                article = getArticle();

            String shareText = getShareText(article,"?GEPC=s1");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");
            intent.setPackage("com.whatsapp");
            mActivity.startActivity(intent);

            return true;
        }
        catch(Throwable t){ t.printStackTrace(); }
        return false;
    }

    public boolean shareToXING(FAZHtmlArticle article) {
        try {
            if(article==null)
                article = getArticle();

            String shareText = getShareText(article,"?GEPC=s81");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");
            intent.setPackage("com.xing.android");
            mActivity.startActivity(intent);

            return true;
        }
        catch(Throwable t){ t.printStackTrace(); }
        return false;
    }

    /**
     * Unlike the one-argument overload, this builds the send Intent itself and targets the picked
     * mail package.
     */
    public boolean shareToMail(FAZHtmlArticle article, String packageName) {
        try {
            if(article==null)
                article = getArticle();

            String shareText = getShareText(article,"?GEPC=s5");
            // Converting newlines first matters because Html.fromHtml treats raw newlines as
            // whitespace; the <br/> tags come back as real line breaks.
            shareText = shareText.replace("\n", "<br/>");

            int resString= isWoche()? R.string.share_mail_subject_wocheplus : R.string.share_mail_subject_default;
            String shareSubject = mActivity.getString(resString, getArticleHeadline(article), getGroupName());

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage(packageName);
            intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            // Html.fromHtml turns the <br/> markup back into plain text with line breaks, matching
            // the text/plain type.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText).toString());
            mActivity.startActivity(intent);

            return true;
        }
        catch(Throwable t){ t.printStackTrace(); }
        return false;
    }

}

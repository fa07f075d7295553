package com.obnomex.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Share helpers: text by mail and bitmaps through the system share chooser.
 */
public class ShareUtil {

    /**
     * Opens the mail apps with the given subject and text. Mail apps that read HTML take htmlText,
     * the others the plain text.
     *
     * @return false when no app can send mail
     */
    public static boolean sharePlainTextViaMail(Activity activity, String subject, String plainText, String htmlText) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, htmlText != null ? Html.fromHtml(htmlText) : plainText);
        if (htmlText != null) {
            intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
        }
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_mail_choose_app)));
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.NoEmail, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Writes the bitmap to the shared files cache dir and offers it to the apps that take the
     * given image type.
     *
     * @param mimeType "image/png" or "image/jpeg"
     * @param chooserTitleRes title of the share chooser
     * @return false when the file could not be written or no app takes it
     */
    public static boolean shareImage(Activity activity, Bitmap bmp, String mimeType, int chooserTitleRes) {
        if (activity == null || bmp == null) {
            return false;
        }
        boolean jpeg = "image/jpeg".equals(mimeType) || "image/jpg".equals(mimeType);
        File dir = App.get().getStoragePolicy().getSharedFilesCacheDir();
        dir.mkdirs();
        File file = new File(dir, jpeg ? "shared_image.jpg" : "shared_image.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bmp.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
            } finally {
                out.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        // Same FileProvider authority as the other shares: package name plus ".fileprovider".
        Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(),
                activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(jpeg ? "image/jpeg" : "image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(chooserTitleRes)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

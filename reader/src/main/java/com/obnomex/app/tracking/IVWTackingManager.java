/*
 * Wraps the IOLSession measurement session of type SZM. It decides from stored preferences or the
 * consent state whether tracking is off, then starts or ends the session to match, and logs login,
 * logout, view and push events into it. The static mInitialized flag is shared between the
 * instance methods that open and close the session and the static logging methods. The logging
 * methods do nothing until initSession has run while tracking is allowed. The two path builders
 * turn an article or a gallery page into an underscore-joined, dotted string that can serve as a
 * view name for logViewAppeared.
 */
package com.obnomex.app.tracking;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.htmlreader.model.FAZHtmlPictureGallery;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import de.infonline.lib.IOLLoginEvent;
import de.infonline.lib.IOLPushEvent;
import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionPrivacySetting;
import de.infonline.lib.IOLSessionType;
import de.infonline.lib.IOLViewEvent;

import java.util.ArrayList;
import java.util.Locale;

public class IVWTackingManager {

    private static final boolean DBG = false;
    private Context mContext;
    private String mAppIdentifier;
    /**
     * Static so the static log methods can check it without an instance; true once initSession has
     * run, false again after tracking is disabled.
     */
    private static boolean mInitialized = false;

    IVWTackingManager(Application app) {
        mContext = app;
        // Identifier handed to IOLSession when the session is initialised.
        mAppIdentifier = "aadfazki";
    }


    final void initSession() {
        // Returns without setting the flag, so a later call made after tracking is allowed still
        // initialises.
        if(isTrackingDisabled()) return;
        if (!mInitialized) {
            try {
                IOLSession.getSessionForType(IOLSessionType.SZM).initIOLSession(
                        mContext, mAppIdentifier, false, IOLSessionPrivacySetting.ACK);

            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Set even if the init call threw, so initialisation is not tried again until
            // setTrackingDisabled(true) clears the flag.
            mInitialized = true;
        }
    }

    public boolean isTrackingDisabled() {
        // With consent handling on, the IVW-specific preference decides; otherwise the general
        // setting of FAZTrackingManager applies.
        if (ConsentManager.get().isConsentEnabled()) {
            final SharedPreferences preferences = App.get().getDefaultPreferences();
            if (preferences.contains("prefIVWTrackingOn")) {
                return !preferences.getBoolean("prefIVWTrackingOn", false);
            } else {
                // A missing preference counts as disabled, so tracking stays off until the user
                // opts in.
                return true;
            }
        } else {
            return FAZTrackingManager.get().isTrackingDisabled();
        }
    }

    public void setTrackingDisabled(boolean disabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            final SharedPreferences preferences = App.get().getDefaultPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            if (preferences.contains("prefIVWTrackingOn")) {
                // The stored value already matches, so returning here also skips starting or
                // ending the session.
                if (disabled == !preferences.getBoolean("prefIVWTrackingOn", false)) {
                    return;
                }
                editor.putBoolean("prefIVWTrackingOn", !disabled).apply();
            } else {
                editor.putBoolean("prefIVWTrackingOn", !disabled).apply();
            }
        }
        // Also reached when consent handling is off, where nothing was stored but the session is
        // still switched.
        if (disabled) {
            if (mInitialized) {
                try {
                    // Queued events are sent out before the session is terminated so they are not
                    // dropped with it.
                    IOLSession.getSessionForType(IOLSessionType.SZM).sendLoggedEvents(); //trigger sendout
                    IOLSession.getSessionForType(IOLSessionType.SZM).terminateSession(); //first send out ... then terminate
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // Cleared even if termination threw, which turns every static log method into a no-op
            // and lets a later initSession open a new session.
            mInitialized = false;

        } else {
            // initSession checks isTrackingDisabled again; with consent handling off that follows
            // FAZTrackingManager, so the session can stay closed here.
            initSession();
        }
    }



    static void logLoginResult(boolean success) {
        if (mInitialized) {
            if (success) {
                IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(
                        new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Succeeded, "Login", null));
            } else {
                IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(
                        new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Failed, "Login", null));
            }
        }
    }

    static void logLogout() {
        if (mInitialized) {
            IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(
                    new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Logout, "Login", null));
        }
    }

    static void logViewAppeared(String name) {
        // A null view name is dropped rather than logged.
        if (mInitialized && name != null) {
            IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(new IOLViewEvent(
                    IOLViewEvent.IOLViewEventType.Appeared, name, null));
        }
    }

    /**
     * Builds the tracking path of an article from the issue group, the page title and the given part,
     * joined by "_" with spaces replaced by ".".
     *
     * @param article
     * @param part
     * @return the path, or null if the article has no page or issue
     */
    static String buildArticleTrackingPath(FAZHtmlArticle article, String part) {
        if (article == null || article.getPage() == null) {
            return null;
        }
        final FAZHtmlPage page = article.getPage();

        StringBuilder path = new StringBuilder();
        Issue issue = page.getPdfDocument();
        if (issue == null) {
            return null;
        }
        String pageTitle = page.getTitle();
        final ArrayList<String> pathElements = new ArrayList<>();

        String name;
        if (FAZUserIssuesPolicy.isFAZ(issue.getGroup())) {
            name = "faz";
        } else if (FAZUserIssuesPolicy.isFAS(issue.getGroup())) {
            name = "fas";
        } else if (FAZUserIssuesPolicy.isWOCHE(issue.getGroup())) {
            name = "woche";
        } else {
            // Other groups use their own lowercased name; a null group leaves the name segment
            // out.
            name = issue.getGroup() != null ? issue.getGroup().getName().toLowerCase(Locale.getDefault()) : null;
        }
        if (name != null && name.length() > 0) {
            pathElements.add(name);
        }
        // Fixed segments, so the shortest result is "multimedia_article" when group name, title
        // and part are all empty.
        pathElements.add("multimedia");

        pathElements.add("article");

        if (pageTitle != null && pageTitle.length() > 0) {
            pathElements.add(pageTitle.toLowerCase(Locale.getDefault()));
        }

        // The part is appended as given, without lowercasing.
        if (part != null && part.length() > 0) {
            pathElements.add(part);
        }

        path.append(TextUtils.join("_", pathElements));
        // Spaces are replaced after joining, so they become dots in every segment, and each pair
        // of spaces is first collapsed to one. Example: an isFAZ group, title "Sport Heute" and
        // part "p1" give faz_multimedia_article_sport heute_p1, returned as
        // faz_multimedia_article_sport.heute_p1.
        return path.toString().replaceAll("  ", " ").replaceAll(" ", ".");
    }

    /**
     * Same scheme as buildArticleTrackingPath, but with "ressort" in place of "article" and the
     * lowercased gallery title after the page title; returns null when the page or its issue is
     * missing.
     */
    static String buildGalleryTrackingPath(FAZHtmlPage page, FAZHtmlPictureGallery gallery, String part) {
        if (page == null) {
            return null;
        }
        StringBuilder path = new StringBuilder();
        Issue issue = page.getPdfDocument();
        if (issue == null) {
            return null;
        }
        String pageTitle = page.getTitle();
        final ArrayList<String> pathElements = new ArrayList<>();

        String name;
        if (FAZUserIssuesPolicy.isFAZ(issue.getGroup())) {
            name = "faz";
        } else if (FAZUserIssuesPolicy.isFAS(issue.getGroup())) {
            name = "fas";
        } else if (FAZUserIssuesPolicy.isWOCHE(issue.getGroup())) {
            name = "woche";
        } else {
            name = issue.getGroup().getName().toLowerCase(Locale.getDefault());
        }
        if (name != null && name.length() > 0) {
            pathElements.add(name);
        }
        pathElements.add("multimedia");

        pathElements.add("ressort");

        if (pageTitle != null && pageTitle.length() > 0) {
            pathElements.add(pageTitle.toLowerCase(Locale.getDefault()));
        }

        if (gallery != null && gallery.getTitle() != null && gallery.getTitle().length() > 0) {
            pathElements.add(gallery.getTitle().toLowerCase(Locale.getDefault()));
        }

        if (part != null && part.length() > 0) {
            pathElements.add(part);
        }

        path.append(TextUtils.join("_", pathElements));
        return path.toString().replaceAll("  ", " ").replaceAll(" ", ".");
    }

    static void logPushReceived() {
        // Unlike the other log methods, failures here are swallowed and printed only when DBG is
        // true.
        try {
            if (mInitialized) {
                IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(
                        new IOLPushEvent(IOLPushEvent.IOLPushEventType.Received));
            }
        } catch (Throwable t) {
            if (DBG) {
                t.printStackTrace();
            }
        }
    }


}

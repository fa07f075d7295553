/*
 * Connects the audio playback service to P4P content. It supplies the content manager, a download
 * manager chosen by supportsDownload and a time tracker, and it adds the article ID to playback
 * metadata. It also answers two start commands matched by action suffix: one updates a document's
 * audio list with an optionally registered content resolver, and the other broadcasts a document's
 * items as JSON. Resolvers are added and removed through static methods and kept in one list
 * shared by all instances in the process.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnomex.audio.content.tracking.AudioTimeTracker;
import com.obnomex.audio.content.tracking.P4PLifeAudioTimeTracker;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public abstract class P4PMediaBrowserService extends BaseMediaBrowserService {
    public static final String P4P_MEDIA_BROWSER_UPDATE_DOCUMENT = ".p4pmediabrowser.action.UPDATE_DOCUMENT";
    public static final String P4P_MEDIA_BROWSER_GET_ITEMS = ".p4pmediabrowser.action.GET_ITEMS";
    public static final String EXTRA_CONTENT_RESOLVER_ID = "contentResolverId";
    public static final String EXTRA_DOCUMENT_ID = "documentId";
    public static final String METADATA_KEY_ARTICLE_ID = "android.media.metadata.ARTICLE_ID";

    /**
     * Static, so resolvers registered from other components are visible to onStartCommand;
     * duplicates are detected by guid through equals.
     */
    private static List<P4PAudioItemContentResolver> resolvers = new ArrayList<>();

    protected abstract boolean supportsDownload();
    protected abstract String getApplicationId();

    @Override
    public ContentDownloadManager createContentDownloadManager(Context context) {
        // Without download support a disabled manager is returned, so this never returns null.
        if(supportsDownload()) {
            return new P4PAudioContentDownloadManager(context, getContentManager());
        }

        return new DisabledContentDownloadManager(context, getContentManager());
    }

    @Override
    public ContentManager createContentManager(Context context) {
        return new P4PAudioContentManager(context, getApplicationId());
    }

    @Override
    public AudioTimeTracker createTimeTracker(@NonNull BaseMediaBrowserService service) {
        return new P4PLifeAudioTimeTracker(service);
    }

    @Override
    public void customizeMetadata(MediaMetadataCompat.Builder builder, PlayableItem currentItem) {
        super.customizeMetadata(builder, currentItem);

        if(currentItem instanceof P4PAudioItem) {
            // Puts the item's guid, its main article ID, under this key so clients can map the
            // playing track back to an article.
            builder.putString(METADATA_KEY_ARTICLE_ID, ((P4PAudioItem)currentItem).getGuid());
        }
    }

    /**
     * Returns the guid that callers send back as EXTRA_CONTENT_RESOLVER_ID; registering an equal
     * resolver again keeps the first instance.
     */
    public static String loadContentResolver(@NonNull P4PAudioItemContentResolver resolver) {
        if(resolvers.contains(resolver) == false)
            resolvers.add(resolver);

        return resolver.getGuid();
    }

    public static void unloadContentResolver(@NonNull P4PAudioItemContentResolver resolver) {
        resolvers.remove(resolver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched by suffix, so a prefix such as the application ID can precede the
        // constant.
        if (intent != null && intent.getAction() != null && intent.getAction()
                .endsWith(P4P_MEDIA_BROWSER_UPDATE_DOCUMENT)) {
            String resolverUuid = intent.getExtras().getString(EXTRA_CONTENT_RESOLVER_ID);
            P4PAudioItemContentResolver resolver = null;

            // The lookup ignores case; when no resolver matches, update still runs with a null
            // resolver.
            if(resolverUuid != null) {
                for(P4PAudioItemContentResolver item : resolvers) {
                    if(item.getGuid().equalsIgnoreCase(resolverUuid)) {
                        resolver = item;
                        break;
                    }
                }
            }

            int documentId = intent.getExtras().getInt(EXTRA_DOCUMENT_ID, -1);

            // -1 marks an absent documentId extra; the Issue is then found through the same two
            // sources, in the same order, as in P4PAudioItem.
            if(documentId > -1) {
                P4PAudioContentManager contentManager = (P4PAudioContentManager) getContentManager();

                Issue issue = null;

                if(App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
                    issue = App.get().getState().getPdfPlaces().findDocumentById(documentId);
                }

                if(issue == null && App.get().getUserIssuesPolicy() != null && App.get().getUserIssuesPolicy().getUserIssuesModel() != null) {
                    issue = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(documentId);
                }

                if(issue != null) {
                    contentManager.update(issue, resolver);
                }
            }
        }
        else if (intent != null && intent.getAction() != null && intent.getAction()
                .endsWith(P4P_MEDIA_BROWSER_GET_ITEMS)) {

            int documentId = intent.getExtras().getInt(EXTRA_DOCUMENT_ID, -1);

            if(documentId > -1) {
                P4PAudioContentManager contentManager = (P4PAudioContentManager) getContentManager();

                List<P4PAudioItem> items = contentManager.getItems(documentId);

                if(items != null) {
                    // Any error while building or sending the JSON ends the request with no
                    // broadcast.
                    try {
                        JSONArray json = new JSONArray();

                        for(P4PAudioItem item : items) {
                            json.put(item.toJSONObject());
                        }

                        // The action is the application ID plus a fixed suffix, and the JSON array
                        // text goes in the p4paudio.content extra.
                        Intent intentRequest = new Intent(getApplicationId() + ".p4paudio.CONTENT_RECEIVED");
                        intentRequest.putExtra("p4paudio.content", json.toString());

                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentRequest);
                    }
                    catch (Throwable e) {}
                }
            }
        }

        // The superclass still receives every intent, including the two handled above.
        return super.onStartCommand(intent, flags, startId);
    }
}

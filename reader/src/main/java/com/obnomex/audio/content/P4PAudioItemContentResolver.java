/*
 * Holds display metadata (title, subtitle, teaser, ressort, artwork path) for the articles of one
 * document, keyed by article ID. P4PAudioItem uses it to fill in missing text, and audio lists are
 * ordered by the entries' order. Entries come from an explicit list or from walking a PdfMedia
 * page by page, where each article JSON's HTML fields become plain text. The resolver is
 * identified by its guid, which drives equals, hashCode and lookup in P4PMediaBrowserService, and
 * it can be passed through a Parcel.
 */
package com.obnomex.audio.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.NonNull;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class P4PAudioItemContentResolver implements Parcelable {
    /**
     * Order matters: for the PdfMedia constructor it is page order, and sort uses it as the target
     * order.
     */
    private List<P4PAudioItemContent> mItems = new ArrayList<>();
    private String mGuid = null;

    /**
     * Returns the position of the first entry whose ID the item carries, as its uuid or an article
     * ID, or -1 if there is none; each entry costs one hasArticleId scan.
     */
    private int indexOfItem(P4PAudioItem item) {
        for(P4PAudioItemContent content : mItems) {
            if(item.hasArticleId(content.getId())) {
                return mItems.indexOf(content);
            }
        }

        return -1;
    }

    public P4PAudioItemContentResolver(@NonNull List<P4PAudioItemContent> items, String guid) {
        mGuid = guid;
        mItems.addAll(items);
    }

    /**
     * Reads the count, then each entry in the order writeToParcel wrote them; mGuid is not part of
     * the parcel.
     */
    private P4PAudioItemContentResolver(Parcel in) {
        mItems.clear();

        int count = in.readInt();
        for(int i=0; i<count;i++) {
            mItems.add(new P4PAudioItemContent(in));
        }
    }

    public static final Parcelable.Creator<P4PAudioItemContentResolver> CREATOR
            = new Parcelable.Creator<P4PAudioItemContentResolver>() {
        public P4PAudioItemContentResolver createFromParcel(Parcel in) {
            return new P4PAudioItemContentResolver(in);
        }

        public P4PAudioItemContentResolver[] newArray(int size) {
            return new P4PAudioItemContentResolver[size];
        }
    };

    public P4PAudioItemContentResolver(@NonNull PdfMedia media, int documentId) {
        // The guid derives from the document ID, so document 42 gives "pdf_42", and two resolvers
        // for the same document compare equal.
        mGuid = "pdf_" + documentId;

        for(int page = 0; page < media.getPagesCount(); page++) {
            List<PdfMedia.PdfMediaItem> pageItems = media.getMediaForPage(page);

            if(pageItems == null || pageItems.size() <= 0)
                continue;

            for(PdfMedia.PdfMediaItem item : pageItems) {
                // Only article JSON items become entries; other media item types on the page are
                // skipped.
                if(item instanceof PdfMedia.PdfArticleJson) {
                    PdfMedia.PdfArticleJson itemJson = (PdfMedia.PdfArticleJson) item;

                    mItems.add(new P4PAudioItemContent(itemJson, media));

                }
            }
        }
    }

    public String getGuid() {
        return mGuid;
    }

    @Override
    public int hashCode() {
        return mGuid.hashCode();
    }

    public List<P4PAudioItemContent> getItems() {
        return mItems;
    }

    // drops the items without matching content and orders the rest by content order
    public void sort(List<P4PAudioItem> items) {
        // Items with no matching entry are removed first, so the comparator never sees -1.
        List<P4PAudioItem> unknownItems = new ArrayList<>();
        for(P4PAudioItem item : items) {
            if(indexOfItem(item) == -1)
                unknownItems.add(item);
        }

        if(unknownItems.size() > 0)
            items.removeAll(unknownItems);

        Collections.sort(items, new Comparator<P4PAudioItem>() {
            @Override
            public int compare(P4PAudioItem item1, P4PAudioItem item2) {
                // Ascending by entry position: items matching entries 3 and 1 come out with the
                // entry-1 item first. Subtraction cannot overflow because positions lie between 0
                // and the list size.
                return indexOfItem(item1) - indexOfItem(item2);
            }
        });
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        P4PAudioItemContentResolver other = (P4PAudioItemContentResolver) obj;

        // Only the guid counts, so the entry list is ignored when P4PMediaBrowserService checks
        // for an already registered resolver.
        return mGuid.equals(other.mGuid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(mItems.size());
        for(P4PAudioItemContent item : mItems) {
            item.writeToParcel(out);
        }
    }

    public static class P4PAudioItemContent {
        private String itemId;
        private String title;
        private String subtitle;
        private String teaser;
        private String ressort;
        private String artworkUrl;


        public P4PAudioItemContent(@NonNull String id, String title, String subtitle, String teaser, String ressort, String artworkUrl) {
            itemId = id;
            this.title = title;
            this.subtitle = subtitle;
            this.teaser = teaser;
            this.ressort = ressort;
            this.artworkUrl = artworkUrl;
        }

        /**
         * Each text field is stripped of HTML with Html.fromHtml and trimmed; an empty subtitle
         * falls back to topline, and an empty teaser falls back to body.
         */
        public P4PAudioItemContent(@NonNull PdfMedia.PdfArticleJson json, @NonNull PdfMedia media) {
            itemId = json.getArticleStringId();

            String titleHtml = json.getContent("title");

            if(titleHtml != null && titleHtml.length() > 0) {
                Spanned html = Html.fromHtml(titleHtml);
                title = html.toString().trim();
            }

            String subtitleHtml = json.getContent("subtitle");

            if(subtitleHtml != null && subtitleHtml.length() > 0) {
                Spanned html = Html.fromHtml(subtitleHtml);
                subtitle = html.toString().trim();
            }

            if(subtitle == null || subtitle.length() == 0) {
                subtitleHtml = json.getContent("topline");

                if(subtitleHtml != null && subtitleHtml.length() > 0) {
                    Spanned html = Html.fromHtml(subtitleHtml);
                    subtitle = html.toString().trim();
                }
            }

            String teaserHtml = json.getContent("teaser");

            if(teaserHtml != null && teaserHtml.length() > 0) {
                Spanned html = Html.fromHtml(teaserHtml);
                teaser = html.toString().trim();
            }

            if(teaser == null || teaser.length() == 0) {
                teaserHtml = json.getContent("body");

                if(teaserHtml != null && teaserHtml.length() > 0) {
                    Spanned html = Html.fromHtml(teaserHtml);
                    teaser = html.toString().trim();
                }
            }

            // Read from the "resort" key as raw content, without HTML stripping.
            ressort = json.getContent("resort");

            String img = json.getContent("image");

            // Artwork is set only when the image file exists in the document's media directory,
            // and then as an absolute file path.
            if(img != null) {
                File documentMediaDir = media.getMediaDir();

                File imgFile = new File(documentMediaDir, img);

                if(imgFile.exists()) {
                    artworkUrl = imgFile.getAbsolutePath();
                }
            }
        }

        /**
         * Field order must match writeToParcel exactly.
         */
        private P4PAudioItemContent(Parcel in) {
            itemId = in.readString();
            title = in.readString();
            subtitle = in.readString();
            teaser = in.readString();
            ressort = in.readString();
            artworkUrl = in.readString();
        }

        public String getId() {
            return itemId;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getTeaser() {
            return teaser;
        }

        public String getRessort() {
            return ressort;
        }

        public String getArtworkUrl() {
            return artworkUrl;
        }

        public void writeToParcel(Parcel parcel) {
            parcel.writeString(itemId);
            parcel.writeString(title);
            parcel.writeString(subtitle);
            parcel.writeString(teaser);
            parcel.writeString(ressort);
            parcel.writeString(artworkUrl);
        }
    }
}

package com.obnomex.app.htmlreader;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.app.R;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.policies.images.glide.GlideApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the non-advert pages. Each item shows a preview image, the title, and up to three
 * preview-article links.
 */
public class HtmlOverviewAdapter extends RecyclerView.Adapter<HtmlOverviewAdapter.PageViewHolder> {
    protected HtmlActivity mActivity;
    protected List<Item> mItems;

    /**
     * One preview-article link. A click closes the menu, opens the article and tracks a preview
     * click.
     */
    final class ArticleLinkHolder implements View.OnClickListener {
        FAZHtmlArticle article;
        TextView textView;

        public ArticleLinkHolder(TextView textView) {
            this.textView = textView;
            if (textView == null) {
                return;
            }
            textView.setOnClickListener(this);
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            if (view == this.textView) {
                HtmlOverviewAdapter.this.mActivity.hideMenu();
                HtmlOverviewAdapter.this.mActivity.gotoArticle(this.article);
                // The raw page index is zero-based and is reported plus one, so index 0 is sent as
                // page 1. The article must have a page.
                FAZTrackingManager.get().trackPreviewClick(this.article.getPage().getPdfDocument(), this.article.getPage().getTitle(), this.article.getRawPageIdx() + 1);
            }
        }
    }

    public class Item {
        FAZHtmlArticle[] articles;
        FAZHtmlPage page;

        /**
         * Slots follow the page's preview ids in order, and binding skips null slots. Without
         * preview ids the array is empty, never null.
         */
        Item(FAZHtmlPage page) {
            this.page = page;
            if (page.getPreviewArticleIds() != null) {
                this.articles = new FAZHtmlArticle[page.getPreviewArticleIds().length];
                for (int i = 0; i < this.articles.length; i++) {
                    this.articles[i] = page.getArticle(page.getPreviewArticleIds()[i]);
                }
                return;
            }
            this.articles = new FAZHtmlArticle[0];
        }

        public String getImageFileUri() {
            StringBuilder builder = new StringBuilder("file://");
            builder.append(this.page.getPreviewImageFile().getAbsolutePath());
            return builder.toString();
        }
    }

    final class PageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ArrayList<ArticleLinkHolder> articleLinks;
        View badgeView;
        Item item;
        View itemView;
        ImageView imageView;
        TextView subtitleView;
        TextView titleView;
        View overlayView;

        public PageViewHolder(View view) {
            super(view);
            this.itemView = view;
            view.getPaddingLeft();
            view.getPaddingTop();
            view.getPaddingRight();
            view.getPaddingBottom();
            this.imageView = (ImageView) view.findViewById(R.id.comp_htmlreader_overview_item_image);
            this.titleView = (TextView) view.findViewById(R.id.comp_htmlreader_overview_item_title);
            this.overlayView = view.findViewById(R.id.comp_htmlreader_overview_item_hot);
            // Taps on the overlay open the whole page.
            this.overlayView.setOnClickListener(this);
            this.subtitleView = (TextView) view.findViewById(R.id.comp_htmlreader_overview_item_teaser);
            this.badgeView = view.findViewById(R.id.comp_htmlreader_overview_item_badge);
            this.articleLinks = new ArrayList<>();
            // There are three fixed link slots. A page with more preview articles shows only its
            // first three non-null ones.
            this.articleLinks.add(new ArticleLinkHolder((TextView) view.findViewById(R.id.comp_htmlreader_overview_item_teaser_text_1)));
            this.articleLinks.add(new ArticleLinkHolder((TextView) view.findViewById(R.id.comp_htmlreader_overview_item_teaser_text_2)));
            this.articleLinks.add(new ArticleLinkHolder((TextView) view.findViewById(R.id.comp_htmlreader_overview_item_teaser_text_3)));
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            // A null view counts as an overlay tap.
            if (view != this.overlayView && view != null) {
                return;
            }
            HtmlOverviewAdapter.this.mActivity.hideMenu();
            HtmlOverviewAdapter.this.mActivity.gotoPage(this.item.page);
            FAZTrackingManager.get().trackPreviewClick(this.item.page.getPdfDocument(), this.item.page.getTitle(), this.item.page.getRawPageIdx() + 1);
        }
    }

    /**
     * Advert pages are dropped, so adapter positions need not match indices in the given list.
     */
    public HtmlOverviewAdapter(HtmlActivity htmlActivity, List<FAZHtmlPage> list) {
        this.mItems = new ArrayList(list.size());
        for (int i = 0; i < list.size(); i++) {
            FAZHtmlPage page = list.get(i);
            if (!page.isAdvertPage()) {
                this.mItems.add(new Item(page));
            }
        }
        this.mActivity = htmlActivity;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.mItems.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(final PageViewHolder pageViewHolder, int position) {
        // Positions beyond the list are ignored.
        if (position >= this.mItems.size()) {
            return;
        }
        pageViewHolder.item = this.mItems.get(position);
        int linkIndex = 0;
        int articleIndex = 0;
        // A null slot does not use up a link, so links fill in order. For example, articles [A,
        // null, B] fill links 1 and 2 with A and B.
        while (linkIndex < pageViewHolder.articleLinks.size() && articleIndex < pageViewHolder.item.articles.length) {
            if (pageViewHolder.item.articles[articleIndex] == null) {
                pageViewHolder.articleLinks.get(linkIndex).textView.setVisibility(View.GONE);
            } else {
                pageViewHolder.articleLinks.get(linkIndex).textView.setVisibility(View.VISIBLE);
                ArticleLinkHolder articleLinkHolder = pageViewHolder.articleLinks.get(linkIndex);
                FAZHtmlArticle article = pageViewHolder.item.articles[articleIndex];
                articleLinkHolder.article = article;
                if (article != null) {
                    articleLinkHolder.textView.setText(articleLinkHolder.article.getHeadline());
                    articleLinkHolder.textView.setVisibility(View.VISIBLE);
                } else {
                    articleLinkHolder.textView.setText(null);
                    articleLinkHolder.textView.setVisibility(View.GONE);
                }
                linkIndex++;
            }
            articleIndex++;
        }
        // Holders are reused across pages, so links left after the articles run out are hidden.
        for (; linkIndex < pageViewHolder.articleLinks.size(); linkIndex++) {
            pageViewHolder.articleLinks.get(linkIndex).textView.setVisibility(View.GONE);
        }
        pageViewHolder.titleView.setText(pageViewHolder.item.page.getTitle());
        pageViewHolder.subtitleView.setText(pageViewHolder.item.page.getTitle());
        // With a constant signature the cache key depends only on the URI. A preview file replaced
        // at the same path keeps showing the cached image.
        GlideApp.with(this.mActivity).load(pageViewHolder.item.getImageFileUri()).signature(new ObjectKey("1")).diskCacheStrategy(DiskCacheStrategy.ALL).addListener(new RequestListener<Drawable>() {
            @Override // com.bumptech.glide.request.RequestListener
            public final boolean onLoadFailed(GlideException glideException, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Both outcomes set CENTER_CROP. Returning false lets Glide go on with its normal
                // handling.
                pageViewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return false;
            }

            @Override // com.bumptech.glide.request.RequestListener
            public final boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                pageViewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return false;
            }
        }).into(pageViewHolder.imageView);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public PageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new PageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comp_htmlreader_overview_item, viewGroup, false));
    }
}

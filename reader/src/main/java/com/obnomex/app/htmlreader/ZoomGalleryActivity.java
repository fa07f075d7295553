/*
 * Replaces the gallery's layout and fragment chain with zoom versions. The activity supplies its
 * layout id and a gallery fragment, that fragment creates each page fragment, and each page
 * inflates its own layout and fills it from its arguments. A page reads four string arguments,
 * loads the picture from the file URI, shows the item number with HTML tags stripped, and builds
 * one caption in which the description and the credit get different typefaces and colours.
 */
package com.obnomex.app.htmlreader;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.obnomex.app.R;
import com.obnomex.app.gui.CustomTypefaceSpan;
import com.obnomex.util.TextUtils;
import com.obnomex.util.gallery.GalleryFragment;
import com.obnomex.util.gallery.GalleryPageFragment;

/**
 * Gallery variant that swaps in the zoom layouts for the activity and for each page.
 */
public class ZoomGalleryActivity extends GalleryActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.gallery_activity_zoom;
    }

    @Override
    protected GalleryFragment createGalleryFragment() {
        return new ZoomGalleryFragment();
    }

    /**
     * Differs from FAZGalleryFragment only in the page fragment it creates, so every page of this
     * gallery uses the zoom page layout.
     */
    public static class ZoomGalleryFragment extends FAZGalleryFragment{
        @Override
        public GalleryPageFragment createGalleryPageFragment(){
            return new ZoomGalleryPageFragment();
        }
    }

    /**
     * Fills the inherited fields and views itself, using the zoom page layout in place of the
     * parent's.
     */
    public static class ZoomGalleryPageFragment extends FAZGalleryPageFragment{
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.gallery_pagefragment_zoom,container,false);
            Bundle args = getArguments();
            // Without arguments, the inflated layout is returned with no picture or text filled
            // in.
            if (args == null) {
                return view;
            }
            // Values go into the inherited fields first, because the view setup below reads them
            // from there.
            mFileUri = args.getString("galleryFileUri");
            mNumberStr = args.getString("galleryItemNumber");
            mCredit = args.getString("galleryCredit");
            mDescription = args.getString("galleryDescription");

            mPictureView = view.findViewById(R.id.gallery_item_picture_view);
            mPictureView.loadPicture(mFileUri);

            mNumberTextView = view.findViewById(R.id.gallery_item_frame_text);
            mNumberTextView.setText(TextUtils.removeHtmlTags(mNumberStr));

            // The description keeps its HTML formatting as spans, while the number and the credit
            // are reduced to plain text.
            Spanned sDescription = Html.fromHtml(mDescription);
            String sCredit = TextUtils.removeHtmlTags(mCredit);
            // Two leading spaces separate the credit from the description. An empty credit adds
            // nothing and gets no span.
            if(sCredit.length()>0){ sCredit = "  "+sCredit; }

            // description in sans-serif, credit appended in serif
            SpannableString text = new SpannableString(android.text.TextUtils.concat(sDescription, sCredit));

            Typeface tfSans = ResourcesCompat.getFont(getContext(), R.font.fonts_sourcesanspro_resources);
            // The description is drawn in the accent colour. The credit span below uses the
            // secondary text colour.
            CustomTypefaceSpan customTypefaceSpanSans = new CustomTypefaceSpan("sans-serif", tfSans, ResourcesCompat.getColor(getContext().getResources(), R.color.colorAccent, null));
            // For example, description "Foo" and credit "  Bar" give "Foo  Bar". The sans span
            // covers 0–3 and the serif span 3–8.
            text.setSpan(customTypefaceSpanSans, 0, sDescription.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if(sCredit.length()>0){

                Typeface tfsSerif = ResourcesCompat.getFont(getContext(), R.font.fonts_sourceserifpro_resources);
                CustomTypefaceSpan customTypefaceSpanSerif = new CustomTypefaceSpan("serif", tfsSerif, ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_text, null));
                // The end index, description length plus credit length, is the full length of the
                // text, because the text is exactly those two parts joined.
                text.setSpan(customTypefaceSpanSerif, sDescription.length(), sDescription.length() + sCredit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            mDescriptionTextView = view.findViewById(R.id.gallery_item_frame_description);
            mDescriptionTextView.setText(text, TextView.BufferType.SPANNABLE);
            return view;
        }
    }
}

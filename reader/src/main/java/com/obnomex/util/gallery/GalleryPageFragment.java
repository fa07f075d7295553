/*
 * Shows one picture of a GalleryFragment by reading the URI, number, credit and description that
 * createGalleryPageFragmentWithArguments put into its arguments, loading the picture into the
 * PictureView and filling the two text views. The number and credit go through
 * TextUtils.removeHtmlTags, while the description goes through Html.fromHtml so its markup is
 * rendered. All of the work happens in onCreateView, and when the fragment has no arguments the
 * fields stay null.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.p4plib.R;
import com.obnomex.util.TextUtils;
import com.obnomex.util.gui.PictureView;

/**
 * One page of a {@link GalleryFragment}: the zoomable picture with its number, description and
 * credit, read from the arguments.
 */
public class GalleryPageFragment extends Fragment {

	/**
	 * Values read from the arguments in onCreateView; they stay null until then, or when there are
	 * no arguments.
	 */
	protected String mFileUri;
	protected String mNumberStr;
	protected String mCredit;
	protected String mDescription;

	/**
	 * Views of the inflated layout, set only when arguments exist.
	 */
	protected PictureView mPictureView;
	protected TextView mNumberTextView;
	protected TextView mDescriptionTextView;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_pagefragment, container, false);
		Bundle args = getArguments();
		// Without arguments the bare layout is returned, and no picture is loaded and no text is
		// set.
		if (args == null) {
			return view;
		}
		// These keys must match the ones GalleryFragment.createGalleryPageFragmentWithArguments
		// writes, or every value reads as null.
		mFileUri = args.getString("galleryFileUri");
		mNumberStr = args.getString("galleryItemNumber");
		mCredit = args.getString("galleryCredit");
		mDescription = args.getString("galleryDescription");

		mPictureView = view.findViewById(R.id.gallery_item_picture_view);
		mPictureView.loadPicture(mFileUri);

		mNumberTextView = view.findViewById(R.id.gallery_item_frame_text);
		mNumberTextView.setText(TextUtils.removeHtmlTags(mNumberStr));

		// the description, then the credit after two spaces
		String credit = TextUtils.removeHtmlTags(mCredit);
		// A null description becomes an empty text, and a null or empty credit leaves the
		// description alone; e.g. description "A" with credit "<b>B</b>" shows "A  B".
		CharSequence description = mDescription != null ? Html.fromHtml(mDescription) : "";
		mDescriptionTextView = view.findViewById(R.id.gallery_item_frame_description);
		mDescriptionTextView.setText(credit != null && credit.length() > 0 ? android.text.TextUtils.concat(description, "  ", credit) : description);
		return view;
	}
}

/*
 * Shows a full-screen picture gallery decoded from a JSON intent extra, with a close button and an
 * optional share button. onCreate builds one argument entry per picture and hosts a
 * GalleryFragment. FAZGalleryFragment and FAZGalleryPageFragment report page changes, resumes and
 * single taps back to the activity. A tap toggles the buttons and, through the ShowInfoOp and
 * HideInfoOp view operations, the info text on the pager's attached pages. updateFragmentsInfo
 * makes newly shown pages follow the close button's current visibility.
 */
package com.obnomex.app.htmlreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.R;
import com.obnomex.app.gui.TouchPictureView;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlPictureGallery;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.util.gallery.GalleryFragment;
import com.obnomex.util.gallery.GalleryPageFragment;

public class GalleryActivity extends  P4PBaseActivity implements View.OnClickListener {

	//////////////////////////////////////////////
	static public final String EXTRA_GALLERY_GROUP_IS_WOCHE = "fazplusGalleryGroupIsWoche";
	/**
	 * Group name and the boolean flag feed only the share helper; the headline and share URL also
	 * go to the share helper, and the share URL alone decides whether the share button is shown.
	 */
	static public final String EXTRA_GALLERY_GROUP_NAME = "fazplusGalleryGroupName";
	static public final String EXTRA_GALLERY_ARTICLE_HEADLINE = "fazplusGalleryArticleHeadline";
	static public final String EXTRA_GALLERY_ARTICLE_SHARE_URL = "fazplusGalleryArticleShareUrl";
	/**
	 * Required: onCreate finishes the activity when this JSON does not yield a gallery.
	 */
	static public final String EXTRA_GALLERY_JSON_STR = "fazplusGalleryJson";
	//////////////////////////////////////////////

	protected FAZHtmlPictureGallery mGallery;
	protected String mArticleHeadline;
	protected String mArticleShareUrl;

	protected GalleryFragment mGalleryFragment;
	protected View mCloseBtn;
	protected View mShareBtn;

	private HtmlShareHelper mShareHelper;
	/**
	 * One instance of each operation is reused for every show or hide request on the pager's
	 * children.
	 */
	private ViewOp showInfo = new ShowInfoOp();
	private ViewOp hideInfo = new HideInfoOp();

	//////////////////////////////////////////////

	@Override
	public void onCreate (@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an app state the activity finishes before any layout is inflated, so none of the
		// later setup runs.
		if (App.get().getState() == null){
			finish();
			return;
		}

		setContentView(getLayoutId());

		mGallery = FAZHtmlPictureGallery.fromJson(getIntent().getStringExtra(EXTRA_GALLERY_JSON_STR));
		if (mGallery == null){
			closeActivity();
			return;
		}
		mArticleShareUrl = getIntent().getStringExtra(EXTRA_GALLERY_ARTICLE_SHARE_URL);
		mArticleHeadline = getIntent().getStringExtra(EXTRA_GALLERY_ARTICLE_HEADLINE);

		mCloseBtn = findViewById(R.id.comp_htmlreader_gallery_close_btn);
		mCloseBtn.setOnClickListener(this);
		mShareBtn = findViewById(R.id.comp_htmlreader_gallery_share_btn);
		// The share button is optional in the layout. It is shown only for a non-empty share URL
		// and otherwise stays GONE, which onSingleTapUp keeps as it is.
		if(mShareBtn != null) {
			mShareBtn.setOnClickListener(this);
			if(mArticleShareUrl != null && mArticleShareUrl.length() > 0) {
				mShareBtn.setVisibility(View.VISIBLE);
			} else {
				mShareBtn.setVisibility(View.GONE);
			}
		}

		mGalleryFragment = createGalleryFragment();
		GalleryFragment.ArgBundleBuilder b = GalleryFragment.newArgBundleBuilder();
		// Each picture gets a label of the form "position/count". For example, position 3 in a
		// list of 12 pictures gives "3/12"; the count is the list size, not the largest position.
		int numberOfPictures = mGallery.getPictures().size();
		for (int i = 0; i < mGallery.getPictures().size(); i++) {
			FAZHtmlPictureGallery.GalleryPicture p = mGallery.getPictures().get(i);
			String credit = p.getCredit();
			if (credit != null && credit.length() > 0) {
				credit = getString(R.string.copyright_text_format, credit);
			}
			b.addPicture(p.getPictureFileUri(), ((p.getPosition()) + "/" + numberOfPictures), credit, p.getDescription());
		}
		mGalleryFragment.setArguments(b.build());
		// After recreation the fragment manager already holds the restored GalleryFragment. That
		// instance is used and the freshly built one is dropped, rather than adding a second
		// fragment to the container.
		if (getSupportFragmentManager().findFragmentById(R.id.comp_htmlreader_gallery_fragment_container) instanceof GalleryFragment) {
			mGalleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.comp_htmlreader_gallery_fragment_container);
		} else {
			getSupportFragmentManager().beginTransaction().add(R.id.comp_htmlreader_gallery_fragment_container, mGalleryFragment).commit();
		}
		// The helper takes its headline, URL, group name and flag from this activity's fields and
		// extras, and is given no article object.
		mShareHelper = new HtmlShareHelper(this) {
			@Override
			public final String getArticleHeadline(FAZHtmlArticle article) {
				return mArticleHeadline;
			}

			@Override
			public final String getArticleShareUrl(FAZHtmlArticle article) {
				return mArticleShareUrl;
			}

			@Override
			public final String getGroupName() {
				return getIntent().getStringExtra(EXTRA_GALLERY_GROUP_NAME);
			}

			@Override
			public final boolean isWoche() {
				return getIntent().getBooleanExtra(EXTRA_GALLERY_GROUP_IS_WOCHE, false);
			}

			@Override
			public final FAZHtmlArticle getArticle() {
				return null;
			}
		};

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result of the picker started in onClick is passed on to the share helper.
		mShareHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view == mCloseBtn){
			closeActivity();
		} else if(view == mShareBtn) {
			// A plain-text ACTION_SEND is wrapped in ACTION_PICK_ACTIVITY, so the user's choice
			// comes back as a result with request code 3 instead of being launched directly.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			Intent pickActivityIntent = new Intent();
			pickActivityIntent.setAction(Intent.ACTION_PICK_ACTIVITY);
			pickActivityIntent.putExtra(Intent.EXTRA_INTENT, shareIntent);
			startActivityForResult(pickActivityIntent, 3);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		FAZTrackingManager.get().onNewIntent(this, intent);
	}

	/**
	 * Page fragments call this on a single tap. It switches the close button, the share button
	 * (unless GONE) and the pages' info texts together, and always returns false.
	 */
	public boolean onSingleTapUp() {
		if (mCloseBtn.getVisibility() == View.VISIBLE) {
			mCloseBtn.setVisibility(View.INVISIBLE);
			if(mShareBtn != null && mShareBtn.getVisibility() != View.GONE) {
				mShareBtn.setVisibility(View.INVISIBLE);
			}
			if(mGalleryFragment instanceof FAZGalleryFragment) {
				((FAZGalleryFragment) mGalleryFragment).requestOpForVisibleViews(hideInfo);
			}
		}
		else {
			mCloseBtn.setVisibility(View.VISIBLE);
			if(mShareBtn != null && mShareBtn.getVisibility() != View.GONE) {
				mShareBtn.setVisibility(View.VISIBLE);
			}
			if(mGalleryFragment instanceof FAZGalleryFragment) {
				((FAZGalleryFragment) mGalleryFragment).requestOpForVisibleViews(showInfo);
			}
		}
		return false;
	}

	/**
	 * An action run on one pager child view; ShowInfoOp and HideInfoOp set the visibility of that
	 * child's info text.
	 */
	static abstract class ViewOp {
		public abstract void apply(View itemView);
	}

	/**
	 * Brings the info text on all attached pager children in line with the close button: a visible
	 * button means the info is shown. It runs on page selection and on page fragment resume, so
	 * pages created after a tap match the current state.
	 */
	private void updateFragmentsInfo() {
		if (mCloseBtn.getVisibility() == View.VISIBLE){
			if(mGalleryFragment instanceof FAZGalleryFragment){
				((FAZGalleryFragment) mGalleryFragment).requestOpForVisibleViews(showInfo);
			}
		}
		else {
			if(mGalleryFragment instanceof FAZGalleryFragment){
				((FAZGalleryFragment) mGalleryFragment).requestOpForVisibleViews(hideInfo);
			}
		}
	}

	/**
	 * Subclasses may supply another fragment or layout. Only a FAZGalleryFragment gets info-text
	 * toggling, because the instanceof checks skip any other type.
	 */
	protected GalleryFragment createGalleryFragment(){
		return new FAZGalleryFragment();
	}

	protected int getLayoutId(){
		return R.layout.comp_htmlreader_gallery_activity;
	}

	private void closeActivity(){
		finish();
	}

	//////////////////////////////////////////////
	public static class FAZGalleryFragment extends GalleryFragment implements ViewPager.OnPageChangeListener{


		@Override
		public GalleryPageFragment createGalleryPageFragment() {
			return new FAZGalleryPageFragment();
		}

		@Override
		public GalleryPageFragment createGalleryPageFragmentWithArguments(String pictureFileUri, String numberStr, String copyrightStr, String descriptionStr) {
			// Keeps any arguments the page fragment already has, then adds the picture URI, credit
			// and description.
			GalleryPageFragment fragment = createGalleryPageFragment();
			Bundle args = fragment.getArguments();
			if (args == null){
				args = new Bundle();
			}
			args.putString("galleryFileUri",pictureFileUri);
			// The number label is added only when the pager already has an adapter with more than
			// one page, so a single-picture gallery gets no number.
			if (mPager != null &&  mPager.getAdapter() != null && mPager.getAdapter().getCount() > 1){
				args.putString("galleryItemNumber",numberStr);
			}
			args.putString("galleryCredit",copyrightStr);
			args.putString("galleryDescription",descriptionStr);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			if(getActivity() instanceof GalleryActivity) {
				((GalleryActivity) getActivity()).updateFragmentsInfo();
			}
		}

		@Override
		public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Registering here makes onPageSelected run updateFragmentsInfo each time another page
			// is selected.
			mPager.addOnPageChangeListener(this);
		}

		/**
		 * Trigger ViewOp on the pager's child views.
		 *
		 * @param op the ViewOp
		 */
		public synchronized void requestOpForVisibleViews(ViewOp op) {
			if (op == null) {
				return;
			}

			// Walks every child currently attached to the pager. This can include neighbouring
			// pages that ViewPager keeps alongside the one on screen.
			final int N = mPager.getChildCount();
			for (int i = 0; i < N; ++i) {
				View child = mPager.getChildAt(i);
				op.apply(child);
			}
		}

	}

	//////////////////////////////////////////////
	public static class FAZGalleryPageFragment extends GalleryPageFragment implements TouchPictureView.PictureTouchListener {

		@Override
		public void onResume() {
			super.onResume();
			// A page whose view appears after a tap picks up the current info-text state when it
			// resumes.
			if(getActivity() instanceof GalleryActivity) {
				((GalleryActivity) getActivity()).updateFragmentsInfo();
			}
		}

		@Override
		public boolean onSingleTapUp() {
			// Taps on the picture are forwarded to the activity; outside a GalleryActivity they
			// are ignored and report false.
			if(getActivity() instanceof GalleryActivity) {
				return ((GalleryActivity) getActivity()).onSingleTapUp();
			} else {
				return false;
			}
		}

		@Override
		public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			//number
			if (mNumberTextView != null){
				// The number label is hidden when the page has no number string.
				if (mNumberStr != null){
					mNumberTextView.setVisibility(View.VISIBLE);
				} else {
					mNumberTextView.setVisibility(View.GONE);
				}
			}
			// Only a TouchPictureView reports single taps, so the fragment listens to it to drive
			// the toggle.
			if(mPictureView != null && mPictureView instanceof TouchPictureView){
				((TouchPictureView) mPictureView).setPictureTouchListener(this);
			}
		}
	}

	//////////////////////////////////////////////
}

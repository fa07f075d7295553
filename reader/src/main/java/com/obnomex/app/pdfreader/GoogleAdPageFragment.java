/*
 * A pager page that shows an AdManager.GAdvert inside the frame layout of its inflated view. The
 * three-argument constructor sets the inherited mIdx and mViewPage along with the advert. With the
 * no-argument constructor mAdvert stays null, so every lifecycle hook here does nothing. onResume
 * loads the ad view into this page's frame or moves it there, onDestroy detaches it, and
 * recordImpression forwards a manual impression.
 */
package com.obnomex.app.pdfreader;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.app.R;
import com.obnomex.app.model.AdManager;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfViewPage;

public class GoogleAdPageFragment extends PageFragment
{
	private static final boolean DBG = false;
	protected static final String TAG = GoogleAdPageFragment.class.getSimpleName();

	protected AdManager.GAdvert mAdvert;
	protected TextView infoTextView;
	protected RelativeLayout frameLayout;

	private PdfActivity getPdfReaderActivity()
	{
		final FragmentActivity a = getActivity();

		// Yields null when the fragment is detached or hosted by another activity, and that null
		// is passed straight to load.
		return (a != null && a instanceof PdfActivity) ? (PdfActivity)a : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.ad_page_layout, container, false);

		this.infoTextView = rootView.findViewById(R.id.infoTextView);

		this.frameLayout = rootView.findViewById(R.id.frameLayout);

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mAdvert != null)
		{
			AdManager.logAdEvent("AdManager", "AD: " + mAdvert.getAdUnitId() + " onDestroy");

			// frameLayout is assigned in onCreateView, so the detach targets this page's frame.
			mAdvert.detach(frameLayout);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (mAdvert != null)
		{
			AdManager.logAdEvent("AdManager", "AD: " + mAdvert.getAdUnitId() + " onResume");

			// Four cases: with no ad view yet, load; with an ad view that has no parent, load and
			// then onAdLoaded; with an ad view inside another parent, detach it from there, load,
			// and onAdLoaded; with an ad view already in frameLayout, only onAdLoaded.
			if (mAdvert.getAdView() == null)
			{
				AdManager.logAdEvent("AdManager", "AD: " + mAdvert.getAdUnitId() + " onResume0");

				mAdvert.load(frameLayout, getPdfReaderActivity());
			} else if (mAdvert.getAdView() != null && mAdvert.getAdView().getParent() == null)
			{
				AdManager.logAdEvent("AdManager", "AD: " + mAdvert.getAdUnitId() + " onResume1");

				mAdvert.load(frameLayout, getPdfReaderActivity());

				mAdvert.onAdLoaded();
			} else if (mAdvert.getAdView() != null && mAdvert.getAdView().getParent() != frameLayout)
			{
				AdManager.logAdEvent("AdManager", "AD: " + mAdvert.getAdUnitId() + " onResume2");

				// the adView is attached to some other parent layout: detach it and load it into this page
				mAdvert.detach((ViewGroup)mAdvert.getAdView().getParent());

				mAdvert.load(frameLayout, getPdfReaderActivity());

				mAdvert.onAdLoaded();

			} else
			{
				AdManager.logAdEvent("AdManager", "AD: " + mAdvert.getAdUnitId() + " onResume3");

				mAdvert.onAdLoaded();
			}

			// After loading, the ad view is stretched to fill the frame; this needs the ad view to
			// already carry layout params.
			if (mAdvert.getAdView() != null)
			{
				final ViewGroup.LayoutParams lp = mAdvert.getAdView().getLayoutParams();

				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

				mAdvert.getAdView().setLayoutParams(lp);
			}
		}
	}

	public void recordImpression()
	{
		if (mAdvert != null)
		{
			AdManager.logAdEvent("AdManager", "AD: " + mAdvert.getAdUnitId() + " recordManualImpression");

			mAdvert.recordAdImpression();
		}
	}

	/**
	 * The framework re-creates fragments through the no-argument constructor, so a re-created page
	 * has no advert.
	 */
	@SuppressLint("ValidFragment")
	public GoogleAdPageFragment(int idx, PdfViewPage ads, AdManager.GAdvert advert)
	{
		super();
		this.mIdx = idx;
		this.mAdvert = advert;
		this.mViewPage = ads;
	}

	public GoogleAdPageFragment()
	{
		super();
	}
}

/*
 * Loads one native ad through AdLoader and keeps only the newest one. Every load, including a
 * later loadAd call, destroys the ad it replaces. notifyChanged then makes onBindViewHolder fill
 * the row.
 */
package nu.ixvolin.nativeads.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import nu.taltatia.bar.R;

/**
 * Preference row showing a small native ad (headline and body). The row stays hidden until an
 * ad has loaded; a failed load or hideAd() hides it again.
 */
public class NativeSmallPreference extends Preference {

	private NativeAd nativeAd;

	public NativeSmallPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NativeSmallPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setLayoutResource(R.layout.native_small_preference);
		setPersistent(false);
		setSelectable(false);
		// The row appears only after a successful load, so an empty ad slot never shows.
		setVisible(false);
	}

	public void loadAd(String adUnitId) {
		AdLoader adLoader = new AdLoader.Builder(getContext(), adUnitId)
				.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
					@Override
					public void onNativeAdLoaded(NativeAd ad) {
						// Destroying the previous ad before replacing it frees its resources when
						// loadAd is called again.
						if (nativeAd != null) nativeAd.destroy();
						nativeAd = ad;
						setVisible(true);
						// Triggers a rebind, so onBindViewHolder runs with the new ad.
						notifyChanged();
					}
				})
				.withAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						// A failed load also drops any ad shown before, not only the row.
						hideAd();
					}
				})
				.build();
		adLoader.loadAd(new AdRequest.Builder().build());
	}

	public void hideAd() {
		if (nativeAd != null) {
			nativeAd.destroy();
			nativeAd = null;
		}
		setVisible(false);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		NativeAdView adView = (NativeAdView) holder.findViewById(R.id.native_ad_view);
		TextView headline = (TextView) holder.findViewById(R.id.native_ad_headline);
		TextView body = (TextView) holder.findViewById(R.id.native_ad_body);
		// A bind with no ad, before loading or after hideAd, hides the ad view inside the row.
		if (nativeAd == null) {
			adView.setVisibility(View.GONE);
			return;
		}
		headline.setText(nativeAd.getHeadline());
		body.setText(nativeAd.getBody());
		// Asset views are registered before setNativeAd, the order the ads SDK expects.
		adView.setHeadlineView(headline);
		adView.setBodyView(body);
		adView.setNativeAd(nativeAd);
		adView.setVisibility(View.VISIBLE);
	}
}

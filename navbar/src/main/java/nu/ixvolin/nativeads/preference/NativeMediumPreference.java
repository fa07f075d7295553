package nu.ixvolin.nativeads.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import billing.PurchaseVerifier;

import nu.taltatia.bar.R;

/**
 * Preference row showing a medium native ad (headline, body and call-to-action button). The row
 * stays hidden until an ad has loaded; refreshAd() re-checks the purchase.
 */
public class NativeMediumPreference extends Preference {

	private NativeAd nativeAd;
	private String adUnitId;

	public NativeMediumPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NativeMediumPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setLayoutResource(R.layout.native_medium_preference);
		setPersistent(false);
		setSelectable(false);
		setVisible(false);
	}

	public void loadAd(String adUnitId) {
		this.adUnitId = adUnitId;
		AdLoader adLoader = new AdLoader.Builder(getContext(), adUnitId)
				.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
					@Override
					public void onNativeAdLoaded(NativeAd ad) {
						if (nativeAd != null) nativeAd.destroy();
						nativeAd = ad;
						setVisible(true);
						notifyChanged();
					}
				})
				.withAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						setVisible(false);
					}
				})
				.build();
		adLoader.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Re-checks the purchase (MainActivity calls this once a purchase has verified): for a pro
	 * user the ad is dropped and the row hidden; otherwise a new ad is loaded for the ad unit of
	 * the last loadAd call.
	 */
	public void refreshAd() {
		if (PurchaseVerifier.isPurchaseStored(getContext())) {
			if (nativeAd != null) {
				nativeAd.destroy();
				nativeAd = null;
			}
			setVisible(false);
		} else if (adUnitId != null) {
			loadAd(adUnitId);
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		NativeAdView adView = (NativeAdView) holder.findViewById(R.id.native_ad_view);
		TextView headline = (TextView) holder.findViewById(R.id.native_ad_headline);
		TextView body = (TextView) holder.findViewById(R.id.native_ad_body);
		Button callToAction = (Button) holder.findViewById(R.id.native_ad_call_to_action);
		if (nativeAd == null) {
			adView.setVisibility(View.GONE);
			return;
		}
		headline.setText(nativeAd.getHeadline());
		body.setText(nativeAd.getBody());
		callToAction.setText(nativeAd.getCallToAction());
		adView.setHeadlineView(headline);
		adView.setBodyView(body);
		adView.setCallToActionView(callToAction);
		adView.setNativeAd(nativeAd);
		adView.setVisibility(View.VISIBLE);
	}
}

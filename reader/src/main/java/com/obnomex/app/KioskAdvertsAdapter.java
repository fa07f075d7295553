/*
 * Feeds a RecyclerView with up to ten advertisements picked by slot number and turns taps on them
 * into navigation. loadAdverts fills the list that getItem, getItemCount, getItemId and
 * getItemViewType all read. The view type is a layout resource id, which onCreateViewHolder
 * inflates directly. Each AdvertViewHolder is bound by setup, which stores the advertisement. For
 * a showIssue link that resolves to an issue, setup also hands that issue to the base holder, so a
 * later tap is handled by the base class instead of the link branches.
 */
package com.obnomex.app;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.gui.BaseIssueItemViewHolder;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Advertisement;
import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.ui.P4PBaseMyIssuesFragment;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class KioskAdvertsAdapter extends RecyclerView.Adapter<KioskAdvertsAdapter.AdvertViewHolder> {

	private LayoutInflater mInflater;
	private List<Advertisement> mAdverts;
	private P4PBaseMyIssuesFragment mFragment;

	public KioskAdvertsAdapter(P4PBaseMyIssuesFragment f)
	{
		this.mFragment = f;
		this.mInflater = LayoutInflater.from(f.getContext());

		// Stable ids come from getPositionId in getItemId, so the same advertisement keeps its id
		// across reloads.
		setHasStableIds(true);
	}
	
	public static boolean isAdvertisementLandscape(@NonNull Advertisement advertisement)
	{
		// The result depends only on the app parameter portraitAds, not on the advertisement
		// given: any value above zero gives portrait, and a missing or zero value gives landscape.
		int portraitAds = App.get().getState().getP4PAppData().getParameters().optInt("portraitAds", 0);
		return !(portraitAds > 0);

	}

	final void loadAdverts(Advertisements advertisements)
	{
		final List<Advertisement> adverts = new ArrayList<>();
		try {
			// Slots 1 to 10 are filled in order. With a valid external abo the id i+200 is tried
			// first, otherwise i+100, and in both cases plain id i is the fallback. For example,
			// slot 3 without an abo looks up 103, then 3; if neither exists the slot is skipped,
			// so the list can hold fewer than ten entries.
			ExternalAbo ext = App.get().getAccessPolicy().getFirstValidExternalAbo();
			boolean hasExternalAbo = ext != null && ext.isValid();

			for (int i = 1; i <= 10; i++) {
				if(hasExternalAbo)
				{
					Advertisement ad = advertisements.getAdvertisementForId(i+200);
					if(ad == null)
					{
						ad = advertisements.getAdvertisementForId(i);
					}
					if(ad != null)
						adverts.add(ad);
				}
				else
				{
					Advertisement ad = advertisements.getAdvertisementForId(i+100);
					if(ad == null)
					{
						ad = advertisements.getAdvertisementForId(i);
					}
					if(ad != null)
						adverts.add(ad);
				}
			}
		}
		catch(Throwable t)
		{

		}

		// The list is replaced even when a lookup threw, so the adapter then shows the adverts
		// gathered before the exception.
		this.mAdverts = adverts;
		notifyDataSetChanged();
	}

	public Advertisement getItem(int idx)
	{
		// An unloaded list or an out-of-range position yields null rather than throwing.
		if(mAdverts != null && idx >= 0 && idx < mAdverts.size())
			return mAdverts.get(idx);
		return null;
	}

	@Override
	public int getItemCount() {
		return mAdverts == null ? 0 : mAdverts.size();
	}

	@Override
	public long getItemId(int position) {
		Advertisement advert = getItem(position);
		// -1 stands for a position that has no advertisement.
		return (advert != null) ? advert.getPositionId() : -1;
	}

	@Override
	public int getItemViewType(int position) {
		// The returned layout id doubles as the view type and is passed straight to inflate in
		// onCreateViewHolder, so landscape and portrait rows are recycled separately.
		Advertisement advert = getItem(position);
		if(advert != null)
		{
			if(isAdvertisementLandscape(advert))
				return R.layout.kiosk_advert_item_land;
			else
				return R.layout.kiosk_advert_item_port;
		}
		return R.layout.kiosk_advert_item_port;
	}

	@Override
	public void onBindViewHolder(@NonNull AdvertViewHolder advertViewHolder, int position) {
		if(mAdverts != null)
		{
			Advertisement advert = getItem(position);
			advertViewHolder.setup(advert);
		}
	}

	@NonNull
	@Override
	public AdvertViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layoutType) {

		View view = mInflater.inflate(layoutType, parent, false);
		return new AdvertViewHolder(view, mFragment);
	}

	public static class AdvertViewHolder extends BaseIssueItemViewHolder {

		private TextView mAdvertTitle;
		private ImageView mAdvertImage;
		private Advertisement mAdvertisement;


		AdvertViewHolder(@NonNull View itemView, P4PBaseMyIssuesFragment fragment) {
			super(itemView, fragment);
			mAdvertTitle = (TextView) itemView.findViewById(R.id.ivTitle);
			mAdvertImage = (ImageView) itemView.findViewById(R.id.ivImage);
			mAdvertImage.setOnClickListener(this);
		}

		private MainActivity getMainActivity()
		{
			if(mFragment.getP4PBaseActivity() instanceof MainActivity)
				return (MainActivity)mFragment.getP4PBaseActivity();
			return null;
		}

		@Override
		public void onClick(View view) {

			// Clicks on views other than the image go straight to the base holder and are still
			// tracked as ad actions at the end.
			if(view == mAdvertImage)
			{
				// setup clears mIssue and calls super.setup only for a resolved showIssue link, so
				// a non-null mIssue here means the advert opens that issue through the base class.
				if(mIssue != null)
				{
					super.onClick(view);
				}
				else
				{
					String showUrl = mAdvertisement.getLinkUrl();

					// Links are checked in a fixed order: the extras link, then the advert's
					// group, then the plusApp link, then the deeplink policy, and finally a web
					// view.
					if(showUrl != null && showUrl.equals("obnomex://extras"))
					{
						getMainActivity().showArchive(FAZUserIssuesPolicy.GroupType.BeilageGroup);
					}
					else
					{
						if(mAdvertisement.getGroup() != null)
						{
							FAZUserIssuesPolicy.GroupType groupType = FAZUserIssuesPolicy.GroupType.fromGroup(mAdvertisement.getGroup());
							getMainActivity().showArchive(groupType);
						}
						else
						{
							if(showUrl != null && showUrl.equals("obnomex://plusApp"))
							{
								getMainActivity().launchPlusAppOrStore();
							}
							else if(showUrl == null || showUrl.startsWith("obnomex://showIssue"))
							{
								// A missing link, or a showIssue link whose issue could not be
								// resolved, does nothing and is not tracked.
								return;
							}
							else
							{
								Boolean ret = FAZApp.get().getDeeplinkPolicy().handleDeeplink(getMainActivity(), Uri.parse(mAdvertisement.getLinkUrl()));
								// A null or false result means the deeplink policy did not take
								// the link, so it is opened in a web view; true ends the click
								// without tracking.
								if(ret == null || !ret)
								{
									String link = mAdvertisement.getLinkUrl();
									try {
										String rechercheUrl = App.get().getState().getP4PAppData().getParameters().optString("rechercheUrl");
										if (rechercheUrl != null && rechercheUrl.length() > 0) {

											// If the link's host matches the host of the
											// rechercheUrl parameter, ignoring case, the
											// rechercheUrl itself is opened instead of the link,
											// with an external abo's current token appended when
											// there is one. For example, a link on that host with
											// token abc opens rechercheUrl followed by abc. Any
											// exception, such as a malformed URL, falls through to
											// opening the link as it is.
											URL rUrl = new URL(rechercheUrl);
											URL lUrl = new URL(link);
											if (rUrl.getHost() != null && rUrl.getHost().equalsIgnoreCase(lUrl.getHost())) {

												// add token
												ExternalAbo externalAbo = App.get().getAccessPolicy().getFirstValidExternalAbo();
												String token = null;
												if (externalAbo != null) {
													if (externalAbo != null && externalAbo instanceof FAZExternalAbo) {
														token = ((FAZExternalAbo) externalAbo).getCurrentToken();
													}
												}
												String url = rechercheUrl;
												if (token != null && token.length() > 0) {
													url += token;
												}

												getMainActivity().showInappWebView(url, null, "Profil/Recherche", false);
												FAZTrackingManager.get().trackRecherche();
												return;
											}
										}
									} catch (Throwable er) {
									}

									getMainActivity().showInappWebView(mAdvertisement.getLinkUrl(), null, "Webview", false);
								}
								else
								{
									return;
								}
							}
						}
					}
				}
			}
			else {
				super.onClick(view);
			}
			// Reached by every path that did not return early: extras, group, plusApp, plain web
			// view and non-image clicks.
			FAZTrackingManager.get().trackAdAction(mAdvertisement);
		}

		void setup(Advertisement advertisement) {
			mAdvertisement = advertisement;
			// Holders are recycled, so mIssue is cleared first; otherwise a previous advert's
			// issue would still capture taps on this one.
			mIssue = null;
			mAdvertTitle.setText(advertisement.getLinkText());
			App.get().getImagesPolicy().loadImage(App.get().getCurrentActivity(), advertisement.getImage(), advertisement, mAdvertImage);
			if(advertisement.getLinkUrl() != null && advertisement.getLinkUrl().startsWith("obnomex://showIssue"))
			{
				Issue issue = FAZApp.get().getFAZUserIssuesPolicy().findIssueFromUrl(advertisement.getLinkUrl());
				if(issue != null)
					super.setup(issue);
			}
		}
	}
}

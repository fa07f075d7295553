/*
 * Connects the filter buttons in the root view to three positioned dialog popups (date, group,
 * options), keeps the current and previous TMGSFilter, and reports changes to the host fragment. A
 * click activates its button and calls showPopup. showPopup either reuses the attached dialog or
 * gets one from the app's fragment factory, then fills it with the current filter and provider
 * data. It registers a fresh close event with EV, places the dialog relative to the options
 * container, and shows it. When that event fires, uiEvent adopts the returned filter, refreshes
 * each button's activated state and calls onFiltersChanged.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.PositionableDialogFragment;

/**
 * Manages filters visibility and dialogs boxes and fires events to host fragment if something changed in filters <p/>
 *
 */
public class TMGSFilterController implements View.OnClickListener, EvReceiver {

	/**
	 * Bundle key for the current TMGSFilter, passed to every popup.
	 */
	public static final String ARG_FILTER_OBJ = "FILTER_OBJ";
	/**
	 * Bundle key holding the event name that a popup should fire through EV when it closes.
	 */
	public static final String ARG_FILTER_POPUP_CLOSE_EVENT = "FILTER_POPUP_CLOSE_EVENT";

	/**
	 * Close event names are this prefix plus System.currentTimeMillis(), built in
	 * registerForPopupCloseEvent.
	 */
	public static final String EV_FILTER_POPUP_CLOSED_PREFFIX = "EV_FILTER_POPUP_CLOSED-";

	protected View mIssuesFilterBtn;
	protected View mDateFilterBtn;
	protected View mOptionsFilterBtn;
	protected View mOptionsContainer;

	protected ViewGroup mRootView;

	/**
	 * Lazily set to a default filter by getCurrentFilter, so read it through that method unless
	 * null matters.
	 */
	protected TMGSFilter mCurrFilter;
	/**
	 * Holds the filter replaced by the last setFilter call or popup result, and stays null until
	 * one happens.
	 */
	protected TMGSFilter mPrevFilter;

	/**
	 * Tablet popup width in pixels, also used to centre the popup under its button.
	 */
	protected int mPopupWidthTab;
	/**
	 * On tablets this is subtracted from the container bottom, so the popup starts that many
	 * pixels higher.
	 */
	protected int mPopupYOffsTab;

	protected TMGSFilterControllerDataProvider mTMGSFilterControllerDataProvider;

	protected AppCompatDialogFragment mCurrPopup;
	/**
	 * Name of the only close event that uiEvent reacts to; it is replaced each time a popup is
	 * shown, so events from earlier popups are ignored.
	 */
	protected String mCurrPopupEvent = null;

	public enum FILTER_POPUP {
		DATE,
		PDFPLACES,
		OPTIONS,
		;
	}

	protected Callback mHostFragmentCallback;

	public interface Callback {
		Fragment getFragment();

		void onFiltersChanged(TMGSFilter newFilters);

		void hideKeyboard();
	}

	public TMGSFilterController(ViewGroup rootView, Callback callback) {
		super();

		mRootView = rootView;

		mHostFragmentCallback = callback;

		// The date and options buttons must exist in the layout because they are used without null
		// checks, while the issues button is optional.
		mDateFilterBtn = mRootView.findViewById(R.id.tmgsFilterBtnDates);
		mDateFilterBtn.setOnClickListener(this);

		mIssuesFilterBtn = mRootView.findViewById(R.id.tmgsFilterBtnIssues);
		if (mIssuesFilterBtn != null) {
			mIssuesFilterBtn.setOnClickListener(this);
		}

		mOptionsFilterBtn = mRootView.findViewById(R.id.tmgsFilterBtnOptions);
		mOptionsFilterBtn.setOnClickListener(this);

		mOptionsContainer = mRootView.findViewById(R.id.tmgs_filter_opts_container);

		// Fragment.getResources() throws if the host fragment is not attached, so the controller
		// must be built after attachment.
		mPopupWidthTab = mHostFragmentCallback.getFragment().getResources()
				.getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_width_tab);
		mPopupYOffsTab = mHostFragmentCallback.getFragment().getResources()
				.getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_y_offs_tab);

		// the app may hide individual filter buttons
		if (TMGSManager.get() != null
				&& TMGSManager.get().getAppCallback() != null
				&& mHostFragmentCallback != null
				) {

			// The app is asked once per popup type; INVISIBLE hides a button but keeps its layout
			// space.
			if (
					mIssuesFilterBtn != null &&
							TMGSManager.get().getAppCallback()
					.disableIssuesFilter(mHostFragmentCallback.getFragment(),
							FILTER_POPUP.PDFPLACES
					)
					) {
				mIssuesFilterBtn.setVisibility(View.INVISIBLE);
			}

			if (
					mOptionsFilterBtn != null &&
							TMGSManager.get().getAppCallback()
					.disableIssuesFilter(mHostFragmentCallback.getFragment(),
							FILTER_POPUP.OPTIONS
					)
					) {
				mOptionsFilterBtn.setVisibility(View.INVISIBLE);
			}

			if (
					mDateFilterBtn != null &&
							TMGSManager.get().getAppCallback()
					.disableIssuesFilter(mHostFragmentCallback.getFragment(),
							FILTER_POPUP.DATE
					)
					) {
				mDateFilterBtn.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * Never returns null: a default filter from the Builder is created and kept on first use, so
	 * popups always receive one.
	 */
	public TMGSFilter getCurrentFilter() {
		if (mCurrFilter == null) {
			mCurrFilter = new TMGSFilter.Builder().build();
		}
		return mCurrFilter;
	}

	public TMGSFilter getPreviousFilter() {
		return mPrevFilter;
	}

	/**
	 * Falls back to DefaultTMGSFilterControllerDataProvider unless one was set before the first
	 * popup opened.
	 */
	public TMGSFilterControllerDataProvider getTMGSFilterControllerDataProvider() {
		if (mTMGSFilterControllerDataProvider == null) {
			mTMGSFilterControllerDataProvider = new DefaultTMGSFilterControllerDataProvider();
		}
		return mTMGSFilterControllerDataProvider;
	}

	public void hidePopup() {
		if (mCurrPopup != null) {
			mCurrPopup.dismiss();
		}
	}

	/**
	 * Filter button clicked: <p/>
	 */
	@Override
	public void onClick(View v) {
		// The clicked button is activated while its popup is open; updateFilterButtonsState after
		// close sets it back according to the filter.
		if (v == mDateFilterBtn) {
			mDateFilterBtn.setActivated(true);
			showPopup(FILTER_POPUP.DATE);

		} else if (v == mIssuesFilterBtn) {
			mIssuesFilterBtn.setActivated(true);
			showPopup(FILTER_POPUP.PDFPLACES);

		} else if (v == mOptionsFilterBtn) {
			mOptionsFilterBtn.setActivated(true);
			showPopup(FILTER_POPUP.OPTIONS);

		}
	}

	protected void registerForPopupCloseEvent(Fragment frag, Bundle args) {
		// The name differs per call only by millisecond timestamp and is also stored in the popup
		// arguments.
		String event = EV_FILTER_POPUP_CLOSED_PREFFIX
				+ System.currentTimeMillis();
		args.putString(ARG_FILTER_POPUP_CLOSE_EVENT, event);
		// Routes the event to this controller's uiEvent.
		EV.register(event, this);
		mCurrPopupEvent = event;
	}

	public void setFilter(TMGSFilter filter, boolean notifyHostFragment) {
		// False when both are the same reference (including both null) or equal, and true when the
		// current filter is null and the new one differs. For example, null to a new filter gives
		// true.
		boolean filtersChanged = (mCurrFilter
				!= filter) && (mCurrFilter == null
				|| !mCurrFilter.equals(filter)
				);
		// The previous filter is replaced even when nothing changed, so an equal filter leaves the
		// previous one equal to the current.
		mPrevFilter = mCurrFilter;
		mCurrFilter = filter;

		updateFilterButtonsState();
		// Buttons are always refreshed, but the host is told only when asked and the filter really
		// changed.
		if (notifyHostFragment && filtersChanged) {
			mHostFragmentCallback.onFiltersChanged(mCurrFilter);
		}

	}

	public void setTMGSFilterControllerDataProvider(
			TMGSFilterControllerDataProvider tMGSFilterControllerDataProvider) {
		this.mTMGSFilterControllerDataProvider = tMGSFilterControllerDataProvider;
	}

	protected void showPopup(FILTER_POPUP button) {
		// The keyboard is hidden before anything is measured or shown.
		mHostFragmentCallback.hideKeyboard();

		switch (button) {
			case DATE: {
				FragmentManager fragmentManager = mHostFragmentCallback.getFragment()
						.getChildFragmentManager();
				
				// All three popups share one tag, so a date popup already attached under it is
				// found here, given new arguments and re-positioned instead of being shown again.
				Fragment found = fragmentManager
								.findFragmentByTag(
										"TMGSFilterOptionsFragment");
				TMGSFilterDatesFragment frag = found instanceof TMGSFilterDatesFragment
						? (TMGSFilterDatesFragment) found : null;

				if (frag == null) {
					frag = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterDatesFragment();
				}

				// A new Bundle replaces the arguments of a reused fragment as well.
				Bundle args = new Bundle();
				// Must run before show so the popup gets its close event name and uiEvent accepts
				// its result.
				registerForPopupCloseEvent(frag, args);

				args.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());

				String dateSetParam = TMGSManager.get().getAppCallback()
						.getFilterDateSetParam();
				args.putString("PREDEF_OPTIONS_STR",
						dateSetParam);
				args.putLong("MIN_SEARCH_DATE_LONG",
						getTMGSFilterControllerDataProvider().getMinSearchDate()
								.getTime());
				args.putLong("MAX_SEARCH_DATE_LONG",
						getTMGSFilterControllerDataProvider().getMaxSearchDate()
								.getTime());
				String selectableRangeParam = getTMGSFilterControllerDataProvider()
						.getSelectableDateRangeLimitParam();
				// The range limit is added only when the provider returns one, and otherwise the
				// key is absent.
				if (selectableRangeParam != null) {
					args.putString("SELECTED_DATES_RANGE_LIMIT",
							selectableRangeParam);
				}
				frag.setArguments(args);

                ((PositionableDialogFragment) frag).setGravity(Gravity.TOP | Gravity.LEFT);
                Rect containerRect = new Rect();
                Rect windowVisibleRect = new Rect();
				// The container's global rect gives the popup top, and x values are made relative
				// to the left edge of the window's visible frame.
				mOptionsContainer.getGlobalVisibleRect(containerRect);
                mRootView.getWindowVisibleDisplayFrame(windowVisibleRect);

				// Smartphone layout: the popup is aligned with the container's left edge, sits at
				// its bottom and spans the whole visible window width.
				if (mHostFragmentCallback.getFragment().getResources()
						.getBoolean(R.bool.tmgs_smartphone_layout)) {
                    ((PositionableDialogFragment) frag).setPositionX(containerRect.left - windowVisibleRect.left, mOptionsContainer);
                    ((PositionableDialogFragment) frag).setPositionY(containerRect.bottom, mOptionsContainer);
                    ((PositionableDialogFragment) frag).setWidth(windowVisibleRect.width());

				} else { // TABLETS
                    ((PositionableDialogFragment) frag).setPositionY(containerRect.bottom - mPopupYOffsTab, mOptionsContainer);
                    Rect dateTabRect = new Rect();
                    mDateFilterBtn.getGlobalVisibleRect(dateTabRect);
                    // The popup is centred on the button: button left 500, window left 0, popup
                    // width 400 and button width 100 give 500 - 200 + 50 = 350. That puts both
                    // centres at 550.
                    int calcPosX = dateTabRect.left - windowVisibleRect.left - (mPopupWidthTab >> 1)
                            + (mDateFilterBtn.getMeasuredWidth() >> 1);
                    ((PositionableDialogFragment) frag).setPositionX(calcPosX, mOptionsContainer);
                    ((PositionableDialogFragment) frag).setWidth(mPopupWidthTab);
				}

				// A reused dialog already attached is only updated and repositioned, because
				// showing it again would add a second transaction.
				if (!frag.isAdded()) {
					frag.show(fragmentManager, "TMGSFilterOptionsFragment");
				}

				break;
			}
			case PDFPLACES: {
				// Without an issues button in the layout the click cannot occur, and this popup
				// does nothing.
				if (mIssuesFilterBtn == null) return;
				FragmentManager fragmentManager = mHostFragmentCallback.getFragment()
						.getChildFragmentManager();

				Fragment found = fragmentManager
								.findFragmentByTag(
										"TMGSFilterOptionsFragment"
								);
				TMGSFilterGroupsFragment frag = found instanceof TMGSFilterGroupsFragment
						? (TMGSFilterGroupsFragment) found : null;

				if (frag == null) {
					frag = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterGroupsFragment();
				}

				Bundle args = new Bundle();
				registerForPopupCloseEvent(frag, args);

				args.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
				// Searchable groups are passed as a list of integer ids, not as Group objects.
				args.putIntegerArrayList(
						"GROUP_IDS_ARRAY_LIST",
						Group.convertToIdsArrayList(
								getTMGSFilterControllerDataProvider()
										.getSearchableGroups()
						)
				);

				frag.setArguments(args);

                ((PositionableDialogFragment) frag).setGravity(Gravity.TOP | Gravity.LEFT);
                Rect containerRect = new Rect();
                Rect windowVisibleRect = new Rect();
				mOptionsContainer.getGlobalVisibleRect(containerRect);
                mRootView.getWindowVisibleDisplayFrame(windowVisibleRect);

				if (mHostFragmentCallback.getFragment().getResources()
						.getBoolean(R.bool.tmgs_smartphone_layout)) {
                    ((PositionableDialogFragment) frag).setPositionY(containerRect.bottom, mOptionsContainer);
                    ((PositionableDialogFragment) frag).setPositionX(containerRect.left - windowVisibleRect.left, mOptionsContainer);
                    ((PositionableDialogFragment) frag).setWidth(windowVisibleRect.width());

				} else { // TABLETS
                    ((PositionableDialogFragment) frag).setPositionY(containerRect.bottom - mPopupYOffsTab, mOptionsContainer);
                    Rect issueTabRect = new Rect();
                    mIssuesFilterBtn.getGlobalVisibleRect(issueTabRect);
                    int calcPosX = issueTabRect.left - windowVisibleRect.left - (mPopupWidthTab >> 1)
                            + (mIssuesFilterBtn.getMeasuredWidth() >> 1);
                    ((PositionableDialogFragment) frag).setPositionX(calcPosX, mOptionsContainer);
                    ((PositionableDialogFragment) frag).setWidth(mPopupWidthTab);
				}

				if (!frag.isAdded()) {
					frag.show(fragmentManager, "TMGSFilterOptionsFragment");
				}
				break;
			}
			case OPTIONS: {
				FragmentManager fragmentManager = mHostFragmentCallback.getFragment()
						.getChildFragmentManager();

				Fragment found = fragmentManager
								.findFragmentByTag(
										"TMGSFilterOptionsFragment"
								);
				TMGSFilterOptionsFragment frag = found instanceof TMGSFilterOptionsFragment
						? (TMGSFilterOptionsFragment) found : null;

				if (frag == null) {
					frag = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterOptionsFragment();
				}

				Bundle args = new Bundle();
				registerForPopupCloseEvent(frag, args);
				args.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
				// These flags from the current filter tell the options popup which options to
				// offer.
				args.putBoolean("HIDE_BOUGHT_ISSUES_OPTTION"
						, getCurrentFilter().hideBoughtIssuesOption());
				args.putBoolean("SHOW_MODE_ISSUES_OPTTION"
						, getCurrentFilter().showIssuesTypeOption());
				frag.setArguments(args);

                Rect containerRect = new Rect();
                Rect windowVisibleRect = new Rect();
                ((PositionableDialogFragment) frag).setGravity(Gravity.TOP | Gravity.LEFT);
				mOptionsContainer.getGlobalVisibleRect(containerRect);
                mRootView.getWindowVisibleDisplayFrame(windowVisibleRect);

				if (mHostFragmentCallback.getFragment().getResources()
						.getBoolean(R.bool.tmgs_smartphone_layout)) {
                    ((PositionableDialogFragment) frag).setPositionY(containerRect.bottom, mOptionsContainer);
                    ((PositionableDialogFragment) frag).setPositionX(containerRect.left - windowVisibleRect.left, mOptionsContainer);
                    ((PositionableDialogFragment) frag).setWidth(windowVisibleRect.width());

				} else { // TABLETS
                    ((PositionableDialogFragment) frag).setPositionY(containerRect.bottom - mPopupYOffsTab, mOptionsContainer);
                    Rect issueTabRect = new Rect();
					mOptionsFilterBtn.getGlobalVisibleRect(issueTabRect);
                    int calcPosX = issueTabRect.left - windowVisibleRect.left - (mPopupWidthTab >> 1)
                            + (mOptionsFilterBtn.getMeasuredWidth() >> 1);
                    ((PositionableDialogFragment) frag).setPositionX(calcPosX, mOptionsContainer);
                    ((PositionableDialogFragment) frag).setWidth(mPopupWidthTab);
				}

				if (!frag.isAdded()) {
					frag.show(fragmentManager, "TMGSFilterOptionsFragment");
				}
				break;
			}
		}
	}

	@Override
	public boolean uiEvent(String eventId, Object obj) {
		// Only the event of the most recently shown popup is handled.
		if (eventId.equals(mCurrPopupEvent)) {

			// A null object means the popup closed without a new filter, so only the button states
			// are refreshed. Unlike setFilter, a non-null result always notifies the host without
			// an equality check.
			if (obj != null) {
				TMGSFilter newFilter = (TMGSFilter) obj;
				mPrevFilter = getCurrentFilter();
				mCurrFilter = newFilter;
				updateFilterButtonsState();
				mHostFragmentCallback.onFiltersChanged(mCurrFilter);
			}
			updateFilterButtonsState();
		}

		// Always returns false.
		return false;
	}

	/**
	 * Each button is activated only when its part of the filter is non-default, and a null filter
	 * deactivates all of them. It reads mCurrFilter directly, so no default filter is created
	 * here.
	 */
	public void updateFilterButtonsState() {
		TMGSFilter filter = mCurrFilter;
		mDateFilterBtn.setActivated(
				filter != null
						&&
						filter.isNonDefaultDateSetup()
		);

		if (mIssuesFilterBtn != null) {
			mIssuesFilterBtn.setActivated(
					filter != null
							&&
							filter.isNonDefaultSelectedGroupsSetup()
			);
		}
		mOptionsFilterBtn.setActivated(
				filter != null
						&&
						filter.isNonDefaultOptionsSetup()
		);
	}
}

/*
 * Full-screen debug dialog that lists the purchases known to the pay library and lets the user
 * consume one or all of them. Each onResume registers for the "evPayLibPurchasesRestored" event
 * and then asks BasePayLib to restore managed items. When that event arrives, uiEvent hands the
 * list to the adapter and switches between the list and the empty view. Each row holder shows one
 * PurchaseTag and, on its consume button, opens a yes/no popup that runs ConsumeProductAction. The
 * header buttons close the dialog, show an info popup, or confirm and run ConsumeAllAction.
 */
package com.obnomex.p4p.debug;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseDialogFragment;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.BasePayLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PayLibDbgFragment extends P4PBaseDialogFragment implements EvReceiver, View.OnClickListener {

	public static final String TAG = "P4PLib2";

	public PayLibDbgFragment() {
		super();
	}

	/**
	 * Delegates to the activity overload with the app's current activity.
	 */
	public static void show() {
		show(App.get().getCurrentActivity());
	}

	// Currently does nothing.
	public static void show(AppCompatActivity activity) {
	}

	/**
	 * Views are looked up in onCreateView. The adapter is created lazily by onResume or uiEvent,
	 * whichever runs first.
	 */
	private RecyclerView mRecyclerView;
	private PurchaseTagAdapter mAdapter;
	private View mEmptyView;
	private View mCloseButton;
	private View mInfoButton;
	private View mClearAll;

	/**
	 * Static, so one formatter is created by the first row holder and shared by every holder
	 * afterwards.
	 */
	private static SimpleDateFormat dateFormatter;

	/**
	 * Clicks are dispatched by comparing the view against the three header views stored in
	 * onCreateView; any other view is ignored.
	 */
	@Override
	public void onClick(final View v) {
		if (v == mCloseButton) {
			dismiss();
		}
		else if (v == mInfoButton) {
			App.get().popups().newMsg(R.string.paylibDebugInfoPopup)
				.setNeutralBtn(getString(R.string.ok), null)
				.show();
		}
		else if (v == mClearAll) {
			// The count is the adapter's current row count, i.e. the last restored list; with 3
			// rows the confirmation text is formatted with 3.
			final String msg = getString(R.string.paylibDebugConsumeAllProducts, mAdapter.getItemCount());

			// Only the positive button carries an action; the negative button passes null.
			App.get().popups().newMsg(msg)
				.setPositiveBtn(getString(R.string.yes), new ConsumeAllAction())
				.setNegativeBtn(getString(R.string.no), null)
				.show();
		}
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// DialogFragment applies the style when it builds its dialog, so setStyle has to run here,
		// before that happens.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_ModalFullScreenDialog);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		// The view is not attached here because the fragment attaches the returned view itself.
		final View v = inflater.inflate(R.layout.debug_paylib_fragment, container, false);

		mCloseButton = v.findViewById(R.id.debugPaylib_CloseButton);
		mCloseButton.setOnClickListener(this);

		mInfoButton = v.findViewById(R.id.debugPaylib_InfoButton);
		mInfoButton.setOnClickListener(this);

		mClearAll = v.findViewById(R.id.debugPaylib_ClearAllButton);
		mClearAll.setOnClickListener(this);

		mRecyclerView = v.findViewById(R.id.debugPaylib_RecyclerView);
		mEmptyView = v.findViewById(R.id.debugPaylib_EmptyView);

		// Draws a vertical-list divider between rows using the debug separator drawable.
		final DividerItemDecoration itemDecor = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
		itemDecor.setDrawable(getContext().getResources().getDrawable(R.drawable.debug_separator_line));
		mRecyclerView.addItemDecoration(itemDecor);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is kept across resumes, so old rows stay visible until the next restore
		// result replaces them.
		if (mAdapter == null) {
			mAdapter = new PurchaseTagAdapter();
			mRecyclerView.setAdapter(mAdapter);
		}
		// Registration comes before the restore call, so an event raised during that call still
		// reaches this fragment.
		EV.register("evPayLibPurchasesRestored", this);
		BasePayLib.get().restoreManagedItems();
	}

	@Override
	public boolean uiEvent(final String event, final Object tag) {
		// Returns false only when the fragment cannot handle UI events; every other event, related
		// or not, returns true.
		if (!canHandleUIEvent()) {
			return false;
		}

		if (event.equals("evPayLibPurchasesRestored")) {
			// The event tag is expected to be a List of PurchaseTag; a null list is accepted by
			// setItems and results in an empty list.
			final List<PurchaseTag> items = (List<PurchaseTag>) tag;
			// Covers an event that arrives before onResume has created the adapter.
			if (mAdapter == null) {
				mAdapter = new PurchaseTagAdapter();
				mRecyclerView.setAdapter(mAdapter);
			}
			mAdapter.setItems(items);
			// INVISIBLE rather than GONE, so the hidden view keeps its layout space.
			if (mAdapter.getItemCount() > 0) {
				mRecyclerView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.INVISIBLE);
			}
			else {
				mRecyclerView.setVisibility(View.INVISIBLE);
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}
		return true;
	}

	private final class PurchaseTagAdapter extends RecyclerView.Adapter<PurchaseTagIVH> {
		/**
		 * The adapter owns this list; setItems copies entries into it instead of keeping the
		 * caller's list.
		 */
		private ArrayList<PurchaseTag> items;

		PurchaseTagAdapter() {
			this.items = new ArrayList<>();
		}

		public final
		void setItems(final List<PurchaseTag> items) {
			this.items.clear();
			// Null or empty input leaves the list empty, which makes uiEvent show the empty view.
			if (items != null && items.size() > 0) {
				this.items.addAll(items);
			}
			// Every row is rebound, because the whole list may have changed.
			notifyDataSetChanged();
		}

		@Override
		public final
		int getItemCount() {
			return items.size();
		}

		// The item layout id doubles as the single view type.
		@Override
		public final
		int getItemViewType(final int position) {
			return R.layout.debug_paylib_item;
		}

		@Override
		public final
		void onBindViewHolder(@NonNull final PurchaseTagIVH holder, final int position) {
			// A position outside the list binds null, which clears and hides the row's fields in
			// setItem.
			final PurchaseTag item = ((position >= 0) && (position < items.size())) ? items.get(position) : null;
			holder.setItem(item);
		}

		@Override
		@NonNull
		public final
		PurchaseTagIVH onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
			final LayoutInflater li = LayoutInflater.from(parent.getContext());
			// Only one layout exists, so viewType is not consulted.
			final View v = li.inflate(R.layout.debug_paylib_item, parent, false);
			return new PurchaseTagIVH(v);
		}
	}

	public class PurchaseTagIVH extends RecyclerView.ViewHolder implements View.OnClickListener {
		private View mConsumeButton;
		private TextView mProductIdTextView;
		private TextView mInfoTextView;
		private TextView mStoreProductIdTextView;
		private TextView mTransactionIdTextView;
		private TextView mDateTextView;
		private TextView mBundleTextView;
		private TextView mDocumentTextView;
		private TextView mGroupTextView;

		private PurchaseTag mItem;

		PurchaseTagIVH(final View itemView) {
			super(itemView);

			mConsumeButton = itemView.findViewById(R.id.debugPaylibItem_ConsumeButton);
			mConsumeButton.setOnClickListener(this);

			mProductIdTextView = itemView.findViewById(R.id.debugPaylibItem_ProductIdTextView);
			mInfoTextView = itemView.findViewById(R.id.debugPaylibItem_InfoTextView);
			mStoreProductIdTextView = itemView.findViewById(R.id.debugPaylibItem_OriginalProductId);
			mTransactionIdTextView = itemView.findViewById(R.id.debugPaylibItem_TransactionId);
			mDateTextView = itemView.findViewById(R.id.debugPaylibItem_DateTextView);
			mDocumentTextView = itemView.findViewById(R.id.debugPaylibItem_DocumentTextView);
			mGroupTextView = itemView.findViewById(R.id.debugPaylibItem_GroupTextView);
			mBundleTextView = itemView.findViewById(R.id.debugPaylibItem_BundleTextView);

			// The pattern gives year-month-day and 24-hour hour:minute:second.
			if (dateFormatter == null) {
				dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			}
		}

		@Override
		public void onClick(final View v) {
			if (v == mConsumeButton) {
				// Consuming uses the original store product id; a row without one does nothing on
				// click.
				final String productId = mItem.getOriginalStoreProductId();
				if (productId != null) {
					final String msg = getString(R.string.paylibDebugConsumeProduct, productId);

					App.get().popups().newMsg(msg)
						.setNegativeBtn(getString(R.string.no), null)
						.setPositiveBtn(getString(R.string.yes), new ConsumeProductAction(productId))
						.show();
				}
			}
		}

		public void setItem(final PurchaseTag item) {
			mItem = item;

			if (mItem != null) {
				final AboProduct product = mItem.getAboProduct();
				Issue issue = null;
				Group group = null;
				IssueBundle bundle = null;
				// Issue, group and bundle are only read when the tag is valid for this build type;
				// otherwise their sections stay hidden below.
				if (mItem.isValidForThisAppBuildType()) {
					issue = mItem.getIssue();
					group = mItem.getGroup();
					bundle = mItem.getBundle();
				}

				// The product id comes from the AboProduct first, then from the bundle; with
				// neither, the field is cleared.
				if (product != null) {
					mProductIdTextView.setText(product.getProductId());
				}
				else if (bundle != null) {
					mProductIdTextView.setText(bundle.getProductId());
				}
				else {
					mProductIdTextView.setText(null);
				}

				// The info line renders as HTML the tag's class name, its build-type label and
				// whether it is valid for this build.
				mInfoTextView.setText(
					Html.fromHtml(
						getString(R.string.paylibDebugInfoFormat,
							mItem.getClass().getSimpleName(),
							getPayloadAppBuildTypeString(mItem.getAppBuildType()),
							mItem.isValidForThisAppBuildType()
						)
					)
				);
				mStoreProductIdTextView.setText(mItem.getOriginalStoreProductId());

				mTransactionIdTextView.setText(mItem.getTransactionId());

				// The purchase time is taken as milliseconds since the epoch, which is what the
				// Date constructor expects.
				final Date date = new Date(mItem.getPurchaseTime());
				mDateTextView.setText(dateFormatter.format(date));

				// Each optional section hides its whole parent row with GONE when absent, so the
				// row takes no space.
				if (bundle != null) {
					mBundleTextView.setText(
						Html.fromHtml(
							getString(R.string.paylibDebugBundleFormat, bundle.getId())
						)
					);
					((View) mBundleTextView.getParent()).setVisibility(View.VISIBLE);
				}
				else {
					((View) mBundleTextView.getParent()).setVisibility(View.GONE);
				}

				if (issue != null) {
					mDocumentTextView.setText(
						Html.fromHtml(getString(R.string.paylibDebugDocumentFormat, issue.getId(), issue.getReleaseDateFullStr()))
					);
					((View) mDocumentTextView.getParent()).setVisibility(View.VISIBLE);
				}
				else {
					((View) mDocumentTextView.getParent()).setVisibility(View.GONE);
				}

				if (group != null) {
					mGroupTextView.setText(
						Html.fromHtml(getString(R.string.paylibDebugGroupFormat, group.getName(), group.getGroupId()))
					);
					((View) mGroupTextView.getParent()).setVisibility(View.VISIBLE);
				}
				else {
					((View) mGroupTextView.getParent()).setVisibility(View.GONE);
				}
			}
			else {
				// A null item clears every field, and the optional section rows are hidden as
				// well.
				mProductIdTextView.setText(null);
				mInfoTextView.setText(null);
				mStoreProductIdTextView.setText(null);
				mTransactionIdTextView.setText(null);
				mDateTextView.setText(null);
				mBundleTextView.setText(null);
				mDocumentTextView.setText(null);
				mGroupTextView.setText(null);
				((View) mBundleTextView.getParent()).setVisibility(View.GONE);
				((View) mDocumentTextView.getParent()).setVisibility(View.GONE);
				((View) mGroupTextView.getParent()).setVisibility(View.GONE);
			}
		}

		private
		String getPayloadAppBuildTypeString(final int value) {
			// Maps 0 to "LIVE", 1 to "PROD", 2 to "PREPROD" and 3 to "STA"; any other value, e.g.
			// 7, gives "unknown".
			if (value == 3) {
				return "STA";
			}
			else if (value == 1) {
				return "PROD";
			}
			else if (value == 2) {
				return "PREPROD";
			}
			else if (value == 0) {
				return "LIVE";
			}
			else {
				return "unknown";
			}
		}
	}
}

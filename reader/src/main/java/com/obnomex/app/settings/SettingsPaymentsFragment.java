/*
 * Shows the user's purchases and subscriptions as a list of rows in a RecyclerView. On each
 * resume, and whenever an "evDocAccessUpdated" event arrives, loadItems rebuilds the adapter's
 * list. It first takes external subscription items whose group resolves in the current PdfPlaces
 * model, then adds access items from the access model, skipping product ids already present and
 * any trial item of the WOCHE group. If nothing is found it adds a header string. The class of
 * each entry picks its view type and holder, and onBindViewHolder chooses each row's title and
 * subtitle from the item's kind and day count.
 */
package com.obnomex.app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.R;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.util.SimpleGMTDateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsPaymentsFragment extends SettingsBaseFragment implements EvReceiver {

    private RecyclerView mRecyclerView;
    /**
     * Kept as a field so that onResume and uiEvent can reload the same adapter that onCreateView
     * attached.
     */
    private PaymentsAdapter adapter;

    @Override
    public String getTitle() {
        return this.getString(R.string.payments_menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payments, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);

        // The context passed here is also the one loadItems uses to resolve the header string, so
        // the adapter must be created before the first reload.
        adapter = new PaymentsAdapter(this.getContext());
        mRecyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so purchases changed while the screen was hidden
        // appear when it returns.
        PaymentsAdapter.loadItems(adapter);
        EV.register("evDocAccessUpdated", this);
        FAZTrackingManager.get().trackView("Profil/Käufe anzeigen");
    }

    /**
     * Holds a raw list that mixes access items, external subscription items and a header string;
     * getItemViewType maps each entry's class to a holder.
     */
    private static final class PaymentsAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        /**
         * Builds a new list from global state and swaps it in, so repeated calls replace the rows
         * rather than add to them.
         */
        static void loadItems(PaymentsAdapter adapter) {
            ArrayList items = new ArrayList();

            // When the model is null, no external items are added and trial items are not checked
            // against the WOCHE group.
            PdfPlaces model = App.get().getState().getPdfPlaces();

            for (ExternalAbo eab : App.get().getAccessPolicy().getValidExternalAbos()) {
                if (eab instanceof FAZExternalAbo) {
                    List<FAZExternalAbo.FAZExternalAboItem> abos = ((FAZExternalAbo) eab).getAbos();
                    // An external item is listed only if its group id resolves in the model; items
                    // for unknown groups are dropped silently.
                    if (abos != null && model != null) {
                        for (FAZExternalAbo.FAZExternalAboItem abo : abos) {
                            Group g = model.findGroupById(abo.getGroupId());
                            if (g != null) {
                                items.add(abo);
                            }
                        }
                    }
                }

            }

            if (App.get().getAccessPolicy().getAccessModel() != null) {
                List<AccessItem> sitems = App.get().getAccessPolicy().getAccessModel().getItems();
                if (sitems != null) {
                    for (AccessItem item : sitems) {

                        // Only trial items are looked up here; a non-trial access item for the
                        // WOCHE group still gets a row.
                        if (item.isProbeAbo() && model != null) {
                            Group g = model.findGroupById(item.getGroupId());
                            if (FAZUserIssuesPolicy.isWOCHE(g)) {
                                // disable probeabo for woche
                                continue;
                            }
                        }

                        // Deduplicates by product id against the AccessItem entries already in the
                        // list, so the first item wins. Two access items with product "X" yield
                        // one row.
                        boolean found = false;
                        for (Object o : items) {
                            if (o instanceof AccessItem) {
                                AccessItem ao = (AccessItem) o;
                                if (ao.getProductId().equals(item.getProductId())) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (found == false) {
                            items.add(item);
                        }
                    }
                }
            }

            // With no purchases, the list holds just this string, which renders as a header row
            // (view type 2) and leaves the screen non-empty.
            if (items.size() == 0) {
                items.add(adapter.context.getString(R.string.title_abo)); //leerer header
            }

            // The whole list is replaced and every row is rebound, since no finer change
            // notification is computed.
            adapter.items = items;
            adapter.notifyDataSetChanged();
        }


        private Context context;

        public PaymentsAdapter(Context context) {
            this.context = context;
        }

        /**
         * Entries must be AccessItem, FAZExternalAboItem or String. Any other class gets view type
         * -1, which makes onCreateViewHolder throw.
         */
        private ArrayList items = new ArrayList();

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // All three row kinds inflate the same layout; only the holder class differs, and that
            // class is what onBindViewHolder checks.
            View itemview = LayoutInflater.from(context).inflate(R.layout.view_vertical_scroll_item_basic, parent, false);
            switch (viewType) {
                case 0:
                    return new AccessItemViewHolder(itemview);
                case 1:
                    return new ExternalAboViewHolder(itemview);
                case 2:
                    return new HeaderViewHolder(itemview);
            }
            throw new IndexOutOfBoundsException();
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {

            // An out-of-range position yields null, which matches neither instanceof branch below,
            // so the row is left as it was.
            Object item = position >= 0 && position < items.size() ? items.get(position) : null;

            if (item instanceof AccessItem && holder instanceof AccessItemViewHolder) {
                AccessItemViewHolder avh = (AccessItemViewHolder) holder;
                AccessItem ai = (AccessItem) item;
                if (ai == null) {
                    avh.titleView.setText(null);
                    avh.subtitleView.setText(null);

                    avh.subtitleView.setVisibility(View.GONE);
                } else {

                    PdfPlaces model = App.get().getState().getPdfPlaces();
                    Group g = model.findGroupById(ai.getGroupId());

                    // The end date is formatted once up front because the trial, coupon and
                    // subscription branches all use it for the "valid to" text.
                    String d2 = BaseViewHolder.dateFormat.format(ai.getEndDate());

                    // The subtitle depends on the day count. With 7 days it reads "valid to" plus
                    // the end date, with 1 day it uses the single-day text, and with 0 or fewer it
                    // is hidden.
                    if (ai.isProbeAbo()) {
                        avh.titleView.setText(App.get().getString(R.string.payment_probeabo_active, g.getName().toUpperCase(Locale.getDefault())));

                        if (ai.getDays() > 1) {
                            avh.subtitleView.setText(App.get().getString(R.string.payment_valid_to, d2));
                            avh.subtitleView.setVisibility(View.VISIBLE);
                        } else if (ai.getDays() > 0) {
                            avh.subtitleView.setText(App.get().getString(R.string.payment_single_valid, d2));
                            avh.subtitleView.setVisibility(View.VISIBLE);
                        } else {

                            avh.subtitleView.setText(null);
                            avh.subtitleView.setVisibility(View.GONE);
                        }
                    } else if (ai.isCoupon()) {
                        // The coupon code shown is the product id with the prefix stripped, so
                        // "COUPON-ABC" displays as "ABC".
                        String code = ai.getProductId().replace("COUPON-", "");

                        avh.titleView.setText(App.get().getString(R.string.payment_coupon_format, g.getName().toUpperCase(Locale.getDefault()), code));

                        if (ai.getDays() > 1) {

                            avh.subtitleView.setText(App.get().getString(R.string.payment_valid_to, d2));
                            avh.subtitleView.setVisibility(View.VISIBLE);
                        } else if (ai.getDays() > 0) {
                            avh.subtitleView.setText(App.get().getString(R.string.payment_single_valid, d2));
                            avh.subtitleView.setVisibility(View.VISIBLE);
                        } else {

                            avh.subtitleView.setText(null);
                            avh.subtitleView.setVisibility(View.GONE);
                        }
                    } else if (ai.isSingleDoc()) {
                        // Single-issue purchases name the issue by its start date and never show a
                        // subtitle.
                        String d1 = BaseViewHolder.dateFormat.format(ai.getStartDate());

                        if (FAZUserIssuesPolicy.isWOCHE(g)) {
                            avh.titleView.setText(App.get().getString(R.string.payment_woche_abo_single, d1));
                        } else {
                            avh.titleView.setText(App.get().getString(R.string.payment_abo_single, g.getName().toUpperCase(Locale.getDefault()), d1));
                        }

                        avh.subtitleView.setText(null);
                        avh.subtitleView.setVisibility(View.GONE);
                    } else if (ai.isAbo()) {
                        int days = ai.getDays();
                        boolean isBundled = false;
                        // Any exception while reading bundle products is swallowed, leaving
                        // isBundled false, so the row falls back to the plain subscription title.
                        try {
                            for (BundleProduct bp : App.get().getState().getBundleProducts().getAllProducts()) {
                                if (bp.getProductId().equals(ai.getProductId())) {
                                    isBundled = true;
                                    break;
                                }
                            }
                        } catch (Throwable e) {
                        }

                        if (isBundled) {
                            avh.titleView.setText(App.get().getString(R.string.payment_abo_plus_format, days));
                        } else {

                            if (FAZUserIssuesPolicy.isWOCHE(g)) {
                                avh.titleView.setText(App.get().getString(R.string.payment_woche_abo, days));
                            } else {
                                avh.titleView.setText(App.get().getString(R.string.payment_abo_format, g.getName().toUpperCase(Locale.getDefault()), days));
                            }
                        }

                        // Unlike the trial and coupon branches, a one-day subscription shows its
                        // start date rather than its end date.
                        if (days > 1) {
                            avh.subtitleView.setText(App.get().getString(R.string.payment_valid_to, d2));
                            avh.subtitleView.setVisibility(View.VISIBLE);
                        } else if (days > 0) {
                            String d1 = BaseViewHolder.dateFormat.format(ai.getStartDate());
                            avh.subtitleView.setText(App.get().getString(R.string.payment_single_valid, d1));
                            avh.subtitleView.setVisibility(View.VISIBLE);
                        } else {

                            avh.subtitleView.setText(null);
                            avh.subtitleView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            if (item instanceof FAZExternalAbo.FAZExternalAboItem && holder instanceof ExternalAboViewHolder) {
                ExternalAboViewHolder avh = (ExternalAboViewHolder) holder;
                FAZExternalAbo.FAZExternalAboItem ai = (FAZExternalAbo.FAZExternalAboItem) item;
                if (ai == null) {
                    avh.titleView.setText(null);
                    avh.subtitleView.setText(null);

                    avh.subtitleView.setVisibility(View.GONE);
                } else {

                    PdfPlaces model = App.get().getState().getPdfPlaces();
                    Group g = model.findGroupById(ai.getGroupId());
                    Date d1 = ai.getStartDate();
                    // The WOCHE group uses a fixed title with no group name; other groups show
                    // their name in upper case.
                    if (FAZUserIssuesPolicy.isWOCHE(g)) {
                        avh.titleView.setText(App.get().getString(R.string.payment_woche_externalabo));
                    } else if (g != null) {
                        avh.titleView.setText(App.get().getString(R.string.payment_externalabo_format, g.getName().toUpperCase(Locale.getDefault())));
                    }


                    // With no start date, the "since" subtitle is hidden rather than shown empty.
                    if (d1 != null) {
                        avh.subtitleView.setText(App.get().getString(R.string.payment_externalabo_since, BaseViewHolder.dateFormat.format(d1)));
                        avh.subtitleView.setVisibility(View.VISIBLE);

                    } else {

                        avh.subtitleView.setText(null);
                        avh.subtitleView.setVisibility(View.GONE);
                    }

                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Uses the same bounds check as onBindViewHolder; a null or unknown entry maps to -1.
            Object item = position >= 0 && position < items.size() ? items.get(position) : null;

            if (item instanceof AccessItem) return 0;
            if (item instanceof FAZExternalAbo.FAZExternalAboItem) return 1;
            if (item instanceof String) return 2;
            return -1;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        TextView subtitleView;

        /**
         * One static formatter serves every holder and renders dates as two-digit day, two-digit
         * month and four-digit year.
         */
        static SimpleGMTDateFormat dateFormat = new SimpleGMTDateFormat("dd.MM.yyyy", Locale.GERMAN);

        /**
         * Both labels are looked up once per holder, and every subclass relies on the layout
         * containing both ids.
         */
        BaseViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title_label);
            subtitleView = itemView.findViewById(R.id.subtitle_label);
        }
    }

    private static final class AccessItemViewHolder extends BaseViewHolder {

        AccessItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static final class ExternalAboViewHolder extends BaseViewHolder {

        ExternalAboViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static final class HeaderViewHolder extends BaseViewHolder {

        HeaderViewHolder(View itemView) {
            super(itemView);
            // The header text is set once in the constructor because onBindViewHolder has no
            // branch for String items.
            super.titleView.setText(R.string.title_abo);
            super.subtitleView.setText(null);
            super.subtitleView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean uiEvent(String id, Object obj) {
        // When the fragment cannot handle UI events, it returns false without reloading.
        if (!canHandleUIEvent()) {
            return false;
        }

        // Only this event reloads the list, yet true is returned for any id once the gate passes.
        if (id.equals("evDocAccessUpdated")) PaymentsAdapter.loadItems(adapter);

        return true;
    }
}

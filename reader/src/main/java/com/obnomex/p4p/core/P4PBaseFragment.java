/*
 * A base class for plain fragments that gives subclasses a back-press hook, a check for whether UI
 * events can still be handled, and typed access to the P4PBaseActivity host. It also offers
 * helpers to post work to the main thread through the root view, hide the soft keyboard and set
 * visibility on child views. Several helpers reach through getActivity() or getView(), so they
 * assume the fragment is attached and its view exists.
 */
package com.obnomex.p4p.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

public class P4PBaseFragment extends Fragment implements BackPressHandler {

    @Override
    public boolean handleBackPressed() {
        // Default answer of the BackPressHandler hook: false means the press was not consumed;
        // subclasses override it to return true when they handle back themselves.
        return false;
    }

    public boolean canHandleUIEvent() {
        // True only between resume and the start of removal; work finishing after the fragment
        // began leaving should check this before touching views.
        return this.isResumed()
                && !this.isRemoving();
    }

    public P4PBaseActivity getP4PBaseActivity() {
        // A host of another type causes ClassCastException; a detached fragment gets null, and the
        // two layout queries below then throw NullPointerException.
        return ((P4PBaseActivity) getActivity());
    }

    public void runOnUiThread(Runnable runnable) {
        // Posting to the root view queues the runnable on the main thread, after pending messages,
        // even when already on it. getView() is null before onCreateView and after onDestroyView,
        // so calling then throws.
        getView().post(runnable);
    }

    public void hideKeyboard(View v) {
        // Any failure, such as a missing activity or a null view, is swallowed and nothing is
        // hidden.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        } catch (Throwable t) {
            ;
        }
    }

    public boolean isSmartphoneUi() {
        return (this.getP4PBaseActivity()
                .isSmartphoneUi());
    }

    public boolean isTabletUi() {
        return (this.getP4PBaseActivity()
                .isTabletUi());
    }

    /**
     * Single-id forms return true only when the child was found and changed; a call with exactly
     * one id picks this overload.
     */
    public final boolean viewGONE(final View v, final int id) {
        if (v == null)
            return false;
        final View vid = v.findViewById(id);
        if (vid == null)
            return false;
        vid.setVisibility(View.GONE);
        return true;
    }

    public final boolean viewINVISIBLE(final View v, final int id) {
        if (v == null)
            return false;
        final View vid = v.findViewById(id);
        if (vid == null)
            return false;
        vid.setVisibility(View.INVISIBLE);
        return true;
    }

    public final boolean viewVISIBLE(final View v, final int id) {
        if (v == null)
            return false;
        final View vid = v.findViewById(id);
        if (vid == null)
            return false;
        vid.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Missing ids are skipped without changing the result: viewVISIBLE(root, a, b) with only b
     * present shows b and returns true.
     */
    public final boolean viewGONE(final View v, final int... ids) {
        if (v == null || ids == null || ids.length == 0)
            return false;
        for (int i = 0; i < ids.length; i++) {
            final View vid = v.findViewById(ids[i]);
            if (vid != null)
                vid.setVisibility(View.GONE);
        }
        return true;
    }

    public final boolean viewINVISIBLE(final View v, final int... ids) {
        if (v == null || ids == null || ids.length == 0)
            return false;
        for (int i = 0; i < ids.length; i++) {
            final View vid = v.findViewById(ids[i]);
            if (vid != null)
                vid.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    public final boolean viewVISIBLE(final View v, final int... ids) {
        if (v == null || ids == null || ids.length == 0)
            return false;
        for (int i = 0; i < ids.length; i++) {
            final View vid = v.findViewById(ids[i]);
            if (vid != null)
                vid.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Null entries are ignored; false only for a null or empty array.
     */
    public final boolean viewGONE(final View... vids) {
        if (vids == null || vids.length == 0)
            return false;
        for (int i = 0; i < vids.length; i++) {
            final View vid = vids[i];
            if (vid != null)
                vid.setVisibility(View.GONE);
        }
        return true;
    }

    public final boolean viewINVISIBLE(final View... vids) {
        if (vids == null || vids.length == 0)
            return false;
        for (int i = 0; i < vids.length; i++) {
            final View vid = vids[i];
            if (vid != null)
                vid.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    public final boolean viewVISIBLE(final View... vids) {
        if (vids == null || vids.length == 0)
            return false;
        for (int i = 0; i < vids.length; i++) {
            final View vid = vids[i];
            if (vid != null)
                vid.setVisibility(View.VISIBLE);
        }
        return true;
    }

}

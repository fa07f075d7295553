/*
 * Shows a phrase field above the search hits and reacts to the keyboard's search or done action or
 * to Enter. search() checks the network and the phrase and builds the query through
 * TMGSManager.search. It loads the first page and hands the query to setQuery. Arguments can
 * preset the phrase and ask that a search also be saved as a topic.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4plib.R;

/**
 * The library's search screen: a phrase field and the hits of the server search. With the
 * argument CALLED_TO_ADD_TOPIC a search is also saved as a topic; PHRASE_TO_FILL_IN presets
 * the phrase.
 */
public class TMGSSearchFragment extends TMGSListFragment implements TextView.OnEditorActionListener {

    protected EditText mSearchEdit;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.p4p_tmgs_search_fragment, container, false);
        mSearchEdit = v.findViewById(R.id.tmgs_search_edit);
        mSearchEdit.setOnEditorActionListener(this);
        setupListViews(v.findViewById(R.id.tmgs_recycler_view), v.findViewById(R.id.tmgs_progress_view), v.findViewById(R.id.tmgs_empty_view));

        // A preset phrase only fills the field; no search starts until the user confirms.
        String phrase = getArguments() != null ? getArguments().getString("PHRASE_TO_FILL_IN") : null;
        if (phrase != null)
            mSearchEdit.setText(phrase);
        return v;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // A hardware Enter brings a down and an up event. Only the down searches, and the up
            // is consumed so it does nothing else.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
                return true;
            search(v.getText().toString());
            return true;
        }
        return false;
    }

    protected void search(String phrase) {
        TMGSManager man = TMGSManager.get();
        // No network or an invalid phrase leaves the screen unchanged, keyboard included.
        if (man.getAppCallback().noNetworkForTMGSAction() || !man.isValidSearchTerm(phrase))
            return;
        hideKeyboard(mSearchEdit);
        TMGSQuery q = man.search(phrase, man.getAppCallback().getDefaultFilter());
        q.loadNextSubset();
        setQuery(q);
        // The topic is saved only after a search actually ran, with the raw phrase.
        if (getArguments() != null && getArguments().getBoolean("CALLED_TO_ADD_TOPIC", false))
            man.setTopicForPhrase(phrase);
    }

    @Override
    public boolean handleBackPressed() {
        // Leaves back handling to the callback and always reports it handled.
        TMGSManager.get().getAppCallback().onSearchFragmentBackPressed(this, getP4PBaseActivity());
        return true;
    }
}

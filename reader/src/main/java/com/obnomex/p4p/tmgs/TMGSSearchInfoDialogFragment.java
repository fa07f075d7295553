package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.PositionableDialogFragment;

/**
 * Popup explaining how the search works, shown while the manager says so
 * (TMGSManager.shouldShowSearchInfoPopup). A tap anywhere closes it.
 */
public class TMGSSearchInfoDialogFragment extends PositionableDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.p4p_tmgs_search_info_popup, container, false);
        v.setOnClickListener(view -> dismiss());
        return v;
    }
}

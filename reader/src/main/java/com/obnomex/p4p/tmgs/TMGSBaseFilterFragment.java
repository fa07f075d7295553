/*
 * Base dialog for editing a topic search filter. It reads the current filter from its arguments on
 * creation and, on dismiss, posts the edited filter or null to an event named in those arguments.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.PositionableDialogFragment;

public class TMGSBaseFilterFragment extends PositionableDialogFragment
{
    protected TMGSFilter mCurrFilter;
    protected TMGSFilter.Builder mNewFilterBuilder;

    @Override
    public final boolean isSmartphone()
    {
        return getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments must hold a FILTER_OBJ parcelable; subclasses edit mNewFilterBuilder, which
        // starts from the current filter.
        mNewFilterBuilder=(mCurrFilter=getArguments().getParcelable("FILTER_OBJ")).modify();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);


        TMGSFilter res=null;
        // null tells the listener that nothing changed.
        if (mNewFilterBuilder.didChange())res=mNewFilterBuilder.build();

        EV.post(getArguments().getString("FILTER_POPUP_CLOSE_EVENT"),res);



    }

}

/*
 * Asks the user to confirm playback over mobile data before an article starts. A boolean resource
 * decides whether it appears as a fully expanded bottom sheet or as the base dialog. Continue
 * plays the article id taken from the arguments through the activity's media controller, and
 * cancel only dismisses. MobileDataUsageManager, created in onCreate, records in onResume that the
 * hint was shown and in onPause whether it stays enabled.
 */
package com.obnomex.audio.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obnomex.audio.R;
import com.obnomex.audio.content.mobiledatausage.MobileDataUsageManager;

public class MobileDataUsageFragment extends P4PAudioBaseDialogFragment implements View.OnClickListener {

    /**
     * Tag under which the dialog is shown, and the argument key that carries the article id to
     * play.
     */
    public static final String PLAYER_MOBILE_DATA_USAGE_TAG = "playerMobileDataUsageDialog";
    public static final String BUNDLE_ARTICLE_ID_KEY = "bundlePlayerMobileDataUsageArticleId";

    private View mRootView;

    /**
     * Set only in the bottom-sheet show listener; it stays null when the base dialog is used.
     */
    protected BottomSheetBehavior mBottomSheetBehavior;

    private View mCancelButton;
    private View mContinueButton;

    private AppCompatCheckBox mShowHintCheckbox;

    private MobileDataUsageManager mMobileDataUsageManager;

    @Override
    public void onClick(View view) {
        if (view == mCancelButton) {
            dismiss();

        } else if (view == mContinueButton) {

            // If there are no arguments, no article id or no controller, nothing is played, but
            // the dialog still dismisses.
            if (getArguments() != null) {

                String articleId = getArguments().getString(BUNDLE_ARTICLE_ID_KEY);

                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());

                if (mediaController != null && articleId != null) {
                    // The whole arguments bundle is passed as playback extras, so it also carries
                    // the article id key.
                    mediaController.getTransportControls().playFromMediaId(articleId, getArguments());
                }
            }

            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMobileDataUsageManager = new MobileDataUsageManager(getContext());

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog;

        final boolean showFromBottom = getResources().getBoolean(R.bool.p4p_audio_mobileDataUsage_showFromBottom);

        if (showFromBottom) {
            dialog = new BottomSheetDialog(getContext(), getTheme());
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }

        if (showFromBottom) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

                    FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                    // Opens expanded, skips the collapsed step and is not hideable, so the sheet
                    // cannot be dragged away and only the buttons or back close it.
                    mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                    mBottomSheetBehavior.setSkipCollapsed(true);
                    mBottomSheetBehavior.setHideable(false);
                }
            });
        }

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // The back key is consumed only when handleBackPressed returns true; here it
                // returns false, so back falls through to the dialog's own handling.
                return keyCode == KeyEvent.KEYCODE_BACK && handleBackPressed();
            }
        });

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.p4p_audio_fragment_mobile_data_usage, container, false);

        mCancelButton = mRootView.findViewById(R.id.p4p_audio_mobileDataUsage_CancelButton);
        mCancelButton.setOnClickListener(this);

        mContinueButton = mRootView.findViewById(R.id.p4p_audio_mobileDataUsage_ContinueButton);
        mContinueButton.setOnClickListener(this);

        mShowHintCheckbox = mRootView.findViewById(R.id.p4p_audio_mobileDataUsage_ShowHintCheckbox);

        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // A checked box means the hint should not appear again; this is saved on every pause,
        // including when the dialog is dismissed.
        mMobileDataUsageManager.setMobileDataUsageHintEnabled(!mShowHintCheckbox.isChecked());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks the hint as shown each time the dialog resumes.
        mMobileDataUsageManager.setMobileDataUsageHintShown();

    }

    /**
     * Returning false leaves the back key unconsumed by the key listener in onCreateDialog.
     */
    @Override
    public boolean handleBackPressed() {
        return false;
    }
}

/*
 * Drives one row of the topic list, which is either a topic row or the leading "add topic" row,
 * told apart by the layout id used as view type. A tap on a topic row flips its active state in
 * both the view and the model and posts a state-change event. A tap on the add row opens the
 * search screen. A long press on a topic row shows a delete-confirmation dialog placed next to the
 * row. `setup` must run before any topic-row tap, because the tap handlers read `mTopicFolder`,
 * which only `setup` assigns.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.PositionableDialogFragment;

public class TMGSTopicItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    protected TMGSTopicFolder mTopicFolder;

    protected View mItemView;

    protected TMGSTopicsControllerAdapter mAdapter;
    protected TextView mTopicNameText;

    protected int mMaxCharCount;

    public TMGSTopicItemViewHolder(final View itemView, int itemType, TMGSTopicsControllerAdapter adapter) {
        super(itemView);
        mItemView = itemView;
        mAdapter = adapter;
        // Only topic rows have a name text view; for the add row this field stays null, which is
        // why `setup` null-checks it.
        if (itemType == R.layout.p4p_tmgs_topic_item) {
            mTopicNameText = (TextView) itemView.findViewById(R.id.tmgs_topic_item_text);
        }
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        // The truncation limit comes from the app callback and is read once per holder, not on
        // every bind.
        mMaxCharCount = TMGSManager.get().getAppCallback().getMaxTopicDisplayedCharCount();
    }

    @Override
    public void onClick(View v) {
        if (v == itemView) {
            if (getItemViewType() == R.layout.p4p_tmgs_topic_item) {
                // When the callback reports no network, the tap is ignored and neither the view
                // nor the model changes.
                if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction())
                    return;
                boolean active = mTopicFolder.isActive();
                //active toggled
                itemView.setActivated(!active);
                mTopicFolder.setActive(!active);
                EV.post("EV_TOPIC_FOLDERS_STATE_CHANGED", mTopicFolder);
            } else if (getItemViewType() == R.layout.p4p_tmgs_topic_add_item) {
                TMGSManager.get().getAppCallback().showSearchFragmentToAddTopic(null);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == itemView) {
            if (getItemViewType() == R.layout.p4p_tmgs_topic_item) {
                FragmentManager fm = mAdapter.mHostFragment.getChildFragmentManager();
                // An existing dialog with this tag is reused, so only its arguments and position
                // are replaced.
                TMGSDeleteTopicConfirmFragment frag = (TMGSDeleteTopicConfirmFragment) fm.findFragmentByTag("TMGSDeleteTopicConfirmFragment");
                if (frag == null) {
                    frag = new TMGSDeleteTopicConfirmFragment();
                }
                Bundle args = new Bundle();
                args.putString("DELETED_TOPIC_GS_ID", mTopicFolder.getGsFolderId());
                frag.setArguments(args);
                frag.setGravity(Gravity.LEFT | Gravity.TOP);
                Rect viewRect = new Rect();
                Rect screenRect = new Rect();
                mItemView.getGlobalVisibleRect(viewRect);
                mItemView.getWindowVisibleDisplayFrame(screenRect);
                // On phone layouts the dialog sits under the row, left-aligned to it within the
                // window frame, and spans the full frame width; tablets use a fixed width and a
                // vertical offset from the adapter.
                if (mAdapter.mHostFragment.getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
                    frag.setPositionY(viewRect.bottom, mItemView);
                    frag.setPositionX(viewRect.left - screenRect.left, mItemView);
                    frag.setWidth(screenRect.width());
                } else {
                    frag.setPositionY(viewRect.bottom - mAdapter.mPopupYOffsTab, mItemView);
                    //center the popup horizontally on the topic item
                    Rect addTopicViewRect = new Rect();
                    mItemView.getGlobalVisibleRect(addTopicViewRect);
                    // Example: row left 300, frame left 0, popup width 400, row width 200 gives
                    // 300 - 200 + 100 = 200, so the popup spans 200 to 600 and its centre matches
                    // the row centre at 400.
                    frag.setPositionX(addTopicViewRect.left - screenRect.left -
                            (mAdapter.mPopupWidthTab >> 1) + (mItemView.getMeasuredWidth() >> 1), mItemView);
                    frag.setWidth(mAdapter.mPopupWidthTab);
                }
                frag.show(fm, "TMGSDeleteTopicConfirmFragment");
                return true;
            }
        }
        // Add rows and other views do not consume the long press.
        return false;
    }

    public void setup(TMGSTopicFolder topicFolder) {
        mTopicFolder = topicFolder;
        String topicName = topicFolder.getDisplayedName();
        // Example with a limit of 10: "Weltpolitik aktuell" (19 chars) becomes "Weltpolit" plus
        // its next char and "...", so 13 chars in all; the shown text can exceed the limit by
        // three.
        if (topicName.length() > mMaxCharCount) {
            topicName = topicName.substring(0, mMaxCharCount) + "...";
        }
        if (mTopicNameText != null) {
            mTopicNameText.setText(topicName);
        }
        // Holders are recycled, so the activated state is set on every bind and not left from an
        // earlier topic.
        itemView.setActivated(mTopicFolder.isActive());
    }
}

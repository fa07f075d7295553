/*
 * Shows a confirm dialog for deleting one saved topic. onCreateView looks up the folder by the id
 * in its arguments and names it in the text. A tap on either button dismisses the dialog, and only
 * the confirm button removes the topic through the manager.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.PositionableDialogFragment;

/**
 * Asks before a saved topic is deleted (long tap on a topic, TMGSTopicItemViewHolder). The topic
 * is named by its server folder id in the argument DELETED_TOPIC_GS_ID; confirming unsets its
 * phrase in the manager.
 */
public class TMGSDeleteTopicConfirmFragment extends PositionableDialogFragment implements View.OnClickListener {

    public static final String ARG_DELETED_TOPIC_GS_ID = "DELETED_TOPIC_GS_ID";

    protected TMGSTopicFolder mTopicFolder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.p4p_tmgs_delete_topic_confirm_popup, container, false);
        mTopicFolder = findTopicFolder(getArguments() != null ? getArguments().getString(ARG_DELETED_TOPIC_GS_ID) : null);
        TextView text = v.findViewById(R.id.tmgs_delete_topic_text);
        // With no folder found the name is left empty, and confirming then deletes nothing.
        text.setText(getString(R.string.p4p_tmgs_delete_topic_text, mTopicFolder != null ? mTopicFolder.getDisplayedName() : ""));
        v.findViewById(R.id.tmgs_delete_topic_cancel_btn).setOnClickListener(this);
        v.findViewById(R.id.tmgs_delete_topic_confirm_btn).setOnClickListener(this);
        return v;
    }

    /**
     * Searches the manager's topic folders one by one for a matching server folder id. It returns
     * null when the id, the manager or its folder list is missing, or when nothing matches.
     */
    protected TMGSTopicFolder findTopicFolder(String gsId) {
        TMGSManager man = TMGSManager.get();
        if (gsId == null || man == null || man.getTopicFolders() == null)
            return null;
        for (TMGSTopicFolder f : man.getTopicFolders()) {
            if (gsId.equals(f.getGsFolderId()))
                return f;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tmgs_delete_topic_confirm_btn && mTopicFolder != null) {
            TMGSManager.get().unsetTopicForPhrase(mTopicFolder.getPhrase());
        }
        dismiss();
    }
}

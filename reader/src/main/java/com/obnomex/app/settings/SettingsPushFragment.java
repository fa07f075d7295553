/*
 * Lets the user turn push messages on or off overall and per channel. One two-state switch holds
 * the master setting, and two lists hold per-channel switches: one for PDF groups, as name and
 * channel-id pairs, and one for topic folders. Both lists reuse a single holder type that is bound
 * either to a topic or to a group channel id. Each switch change writes to the push-messages
 * policy and sends a tracking call. On resume the fragment registers for app-init and topic-folder
 * events and refreshes all three sections. Each holder also listens for push-state events so that
 * switches changed elsewhere are kept in step.
 */
package com.obnomex.app.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;
import com.obnomex.uilib.SwitchExcl;

import java.util.ArrayList;
import java.util.List;

public class SettingsPushFragment extends SettingsBaseFragment implements SwitchExcl.Callback, EvReceiver {

    /**
     * Selection 1 means push on and 0 means off, both when it is created and in
     * onSwitchExclOptionSelected.
     */
    private SwitchExcl mPushSwitch;
    private RecyclerView mGroupsRecyclerView;
    private GroupsAdapter mGroupsAdapter;
    private View mTopicsView;
    private RecyclerView mTopicsRecyclerView;
    private TopicsAdapter mTopicsAdapter;

    /**
     * The adapter is a non-static inner class, so its subclasses can reach fragment fields such as
     * mTopicsView.
     */
    private abstract class BaseChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {

        private Context context;

        public BaseChannelAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public final ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_setting_item_check_basic, parent, false);
            return new ChannelViewHolder(view);
        }
    }


    private final class GroupsAdapter extends BaseChannelAdapter {

        /**
         * Each pair holds the displayed name first and the channel id second, as onBindViewHolder
         * passes them to setGroup.
         */
        ArrayList<Pair<String, String>> groups = new ArrayList<>();

        public GroupsAdapter(Context context) {
            super(context);
        }

        @Override
        public final int getItemCount() {
            return groups.size();
        }

        @Override
        public final void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
            Pair<String, String> group = position >= 0 && position < groups.size() ? groups.get(position) : null;
            if (group != null) {
                holder.setGroup(group.first, group.second);
            } else {
                // An out-of-range position binds a blank row with no channel id, so toggling it
                // reaches neither branch of onCheckedChanged.
                holder.setGroup(null, null);
            }
        }
    }

    private final class TopicsAdapter extends BaseChannelAdapter {

        ArrayList<TMGSTopicFolder> topics = new ArrayList<>();

        public TopicsAdapter(Context context) {
            super(context);
        }

        /**
         * Copies the given list rather than keeping it, and treats null like an empty list. The
         * whole topics section is hidden when no topics remain.
         */
        public final void setTopics(List<TMGSTopicFolder> topics) {
            this.topics.clear();
            if (topics != null && topics.size() > 0) {
                this.topics.addAll(topics);
            }
            notifyDataSetChanged();

            if (this.topics.size() == 0) {
                mTopicsView.setVisibility(View.GONE);
            } else {
                mTopicsView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final int getItemCount() {
            return topics.size();
        }

        @Override
        public final void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
            TMGSTopicFolder topic = position >= 0 && position < topics.size() ? topics.get(position) : null;

            holder.setTopic(topic);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration happens before the refreshes below, so an event arriving during resume
        // still triggers its update.
        EV.register("evAppInitDone", this);
        EV.register("EV_TOPIC_FOLDERS_UPDATED", this);

        updatePushBtn();
        updateGroups();
        updateTopics();
    }

    @Override
    public boolean onSwitchExclOptionSelected(SwitchExcl sw, int selection, int lockReason) {
        if (sw == mPushSwitch) {
            // Any selection other than 1 is stored as off, and true is returned even for other
            // switches.
            boolean on = selection == 1;
            FAZApp.get().getPushMessagesPolicy().setSettingPushOn(getActivity(), on);
        }

        return true;
    }


    @Override
    public String getTitle() {
        return this.getString(R.string.push_messages);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_push_messages, container, false);

        // The starting selection is read from the stored setting, giving 1 for on and 0 for off.
        mPushSwitch = new SwitchExcl(FAZApp.get().getPushMessagesPolicy().getSettingPushOn(getActivity()) ? 1 : 0,
                view.findViewById(R.id.view_left),
                view.findViewById(R.id.view_switch));
        mPushSwitch.setListener(this);


        mGroupsRecyclerView = view.findViewById(R.id.groups_recycler_view);
        mGroupsAdapter = new GroupsAdapter(this.getContext());
        mGroupsRecyclerView.setAdapter(mGroupsAdapter);

        // This container wraps the topic list, and TopicsAdapter.setTopics toggles its visibility.
        mTopicsView = view.findViewById(R.id.topics_view);
        mTopicsRecyclerView = view.findViewById(R.id.topics_recycler_view);
        mTopicsAdapter = new TopicsAdapter(this.getContext());
        mTopicsRecyclerView.setAdapter(mTopicsAdapter);

        return view;
    }

    private void updatePushBtn() {
        if (FAZApp.get().getPushMessagesPolicy().getSettingPushOn(getActivity())) {
            // Called on each resume, so a setting changed elsewhere is reflected here.
            mPushSwitch.setSelection(1, false);
        } else {
            mPushSwitch.setSelection(0, false);
        }
    }

    private void updateGroups() {
        GroupsAdapter mAdapter = mGroupsAdapter;
        // Channels are copied into the adapter's own list; a null or empty result leaves the group
        // list empty.
        List<Pair<String, String>> channels = FAZApp.get().getPushMessagesPolicy().getGroupChannels();
        mAdapter.groups.clear();
        if (channels != null && channels.size() > 0) {
            mAdapter.groups.addAll(channels);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void updateTopics() {
        // Without a topics manager, the topic list is cleared, which also hides the topics
        // section.
        if (FAZTMGSManager.get() != null) {
            List<TMGSTopicFolder> topics = FAZTMGSManager.get().getTopicFolders();
            mTopicsAdapter.setTopics(topics);
        } else {
            mTopicsAdapter.setTopics(null);
        }
    }

    /**
     * Non-static so that uiEvent can check the fragment's isAdded and isRemoving state.
     */
    private final class ChannelViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, EvReceiver {

        private SwitchCompat mSwitch;
        private TMGSTopicFolder mTopic;
        private String mGroupChannelId;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            mSwitch = itemView.findViewById(R.id.channel_switch);
            mSwitch.setOnCheckedChangeListener(this);

            // Every holder registers itself as it is created, so each created row receives both
            // push-state events.
            EV.register("EV_TOPIC_PUSH_STATE_CHANGED", this);
            EV.register("EV_PDFGROUP_PUSH_STATE_CHANGED", this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A topic takes precedence; setGroup and setTopic each clear the other field, so at
            // most one branch applies.
            if (mTopic != null) {
                FAZApp.get().getPushMessagesPolicy().setPushState(mTopic, isChecked);
                FAZTrackingManager.get().trackPushForTopic(mTopic, isChecked);
            } else if (mGroupChannelId != null) {
                FAZApp.get().getPushMessagesPolicy().setPushState(mGroupChannelId, isChecked);
                FAZTrackingManager.get().trackPushForGroup(mGroupChannelId, isChecked);
            }
        }

        public void setGroup(String name, String channelId) {
            // Both fields are set before setChecked because setChecked fires onCheckedChanged when
            // the state changes, and that listener reads these fields.
            mGroupChannelId = channelId;
            mTopic = null;
            mSwitch.setText(name);
            mSwitch.setEnabled(true);
            mSwitch.setChecked(FAZApp.get().getPushMessagesPolicy().getGroupPushState(mGroupChannelId));
        }

        public void setTopic(TMGSTopicFolder topic) {
            mTopic = topic;
            mGroupChannelId = null;
            if (topic != null) {
                mSwitch.setText(topic.getDisplayedName());
            } else {
                mSwitch.setText(null);
            }
            mSwitch.setEnabled(true);
            // A null topic still asks the policy for its state, so what that returns decides the
            // blank row's switch.
            mSwitch.setChecked(FAZApp.get().getPushMessagesPolicy().getTopicPushState(mTopic));
        }

        @Override
        public boolean uiEvent(String id, Object obj) {
            // Holders outlive detachment through their event registration, so they ignore events
            // once the fragment is gone.
            if (!isAdded() || isRemoving()) {
                return false;
            }

            // A topic event with no payload refreshes every topic row's switch. A group event only
            // refreshes the row bound to that channel id.
            if (id.equalsIgnoreCase("EV_TOPIC_PUSH_STATE_CHANGED") && mGroupChannelId == null && (obj == null || obj.equals(mTopic))) {
                mSwitch.setChecked(FAZApp.get().getPushMessagesPolicy().getTopicPushState(mTopic));
            } else if (id.equalsIgnoreCase("EV_PDFGROUP_PUSH_STATE_CHANGED") && obj != null && obj.equals(mGroupChannelId)) {
                mSwitch.setChecked(FAZApp.get().getPushMessagesPolicy().getGroupPushState(mGroupChannelId));
            }

            return true;
        }
    }

    @Override
    public boolean uiEvent(String id, Object obj) {
        // Events are ignored after the fragment is detached or while it is being removed, because
        // the refreshes touch its views.
        if (!isAdded() || isRemoving()) {
            return false;
        }

        if (id.equalsIgnoreCase("evAppInitDone")) {
            updateGroups();
        } else if (id.equalsIgnoreCase("EV_TOPIC_FOLDERS_UPDATED")) {
            // Groups are reloaded on a topic-folder update only while the group list is still
            // empty.
            if (mGroupsAdapter.getItemCount() == 0) {
                updateGroups();
            }
            updateTopics();
        }

        return true;
    }
}

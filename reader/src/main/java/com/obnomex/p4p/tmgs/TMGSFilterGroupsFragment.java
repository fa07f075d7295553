/*
 * Shows a popup listing the groups whose ids arrive in the fragment arguments, and lets the user
 * toggle each one in the filter builder from TMGSBaseFilterFragment. onCreate turns the ids into
 * mGroups before onCreateView builds the RecyclerView and its adapter, so the adapter reads a list
 * that is already set. Each row reads its selection from mNewFilterBuilder when bound and writes
 * it back when clicked. The select-all and unselect-all buttons change the builder directly and
 * then rebind every row, so the rows pick up the new state.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.model.Group;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup listing the groups whose ids arrive in the arguments. Each row toggles that group's
 * selection in mNewFilterBuilder.
 */
public class TMGSFilterGroupsFragment extends TMGSBaseFilterFragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "TMGSFilterOptionsFragment";

    /**
     * Key for an ArrayList<Integer> of group ids, read with getIntegerArrayList in onCreate.
     */
    public static final String ARG_GROUP_IDS_ARRAY_LIST = "GROUP_IDS_ARRAY_LIST";

    protected RecyclerView mRecyclerView;
    protected View mSelectAllBtn;
    protected View mUnselectAllBtn;

    protected Adapter mAdapter;
    /**
     * Filled in onCreate. The adapter treats null as an empty list.
     */
    protected List<Group> mGroups;

    public TMGSFilterGroupsFragment() {
        super();
    }

    /**
     * Subclasses can override this to supply their own row holder.
     */
    protected Ivh createItemViewHolder(View baseView) {
        return new Ivh(baseView);
    }

    @Override
    public void onClick(View view) {
        if (view == mSelectAllBtn){
            // Select-all marks each listed group one by one, while unselect-all is a single
            // builder call.
            for (Group group:mGroups){
                mNewFilterBuilder.setGroupSelected(group, true);
            }
            // Every row's activated state may change, so all rows are rebound.
            mAdapter.notifyDataSetChanged();
        } else if (view == mUnselectAllBtn){
            mNewFilterBuilder.unselectAllPdfGroups();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are required here, because getArguments() is used without a null check.
        ArrayList<Integer> groupsIdsArr = getArguments().getIntegerArrayList(ARG_GROUP_IDS_ARRAY_LIST);
        mGroups = Group.convertFromIdsArrayList(groupsIdsArr);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.p4p_tmgs_filter_pdfplaces_popup, container, false);

        mRecyclerView = baseView.findViewById(R.id.tmgsGroupsFilterRecyclerView);
        LinearLayoutManager llManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(llManager);
        mSelectAllBtn = baseView.findViewById(R.id.tmgs_filter_select_all_issues);
        mSelectAllBtn.setOnClickListener(this);
        mUnselectAllBtn = baseView.findViewById(R.id.tmgs_filter_unselect_all_issues);
        mUnselectAllBtn.setOnClickListener(this);
        mRecyclerView.removeAllViews();
        // The adapter is created only after the buttons get their listener, but a click can't
        // arrive before this method returns, so onClick always finds mAdapter set.
        mAdapter = new Adapter();
        mRecyclerView.setAdapter(mAdapter);
        return baseView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public class Adapter extends RecyclerView.Adapter<Ivh>{

        protected Adapter(){
            // Item ids are group ids, so they must be unique within mGroups for stable ids to
            // hold.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return mGroups == null ? 0 : mGroups.size();
        }

        @Override
        public long getItemId(int position) {
            // Returns the group id widened to long; for example, a group with id 17 at position 2
            // gives 17. RecyclerView asks only for positions below getItemCount, so the null
            // branch is never reached with a real position.
            return mGroups == null ? 0 : mGroups.get(position).getGroupId();
        }

        @Override
        public void onBindViewHolder(Ivh holder, int position) {
            // Runs only for positions below getItemCount, so mGroups is non-null here.
            Group placeholder = mGroups.get(position);
            holder.setGroup(placeholder);
        }

        @Override
        public Ivh onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View baseView = inflater.inflate(R.layout.p4p_tmgs_selectable_list_item, parent, false);
            // Going through createItemViewHolder lets a subclass holder receive the same inflated
            // row layout.
            return createItemViewHolder(baseView);
        }
    }

    public class Ivh extends RecyclerView.ViewHolder implements View.OnClickListener{
        protected View mView;
        protected TextView mText;
        /**
         * Set only by setGroup. A holder is bound before it is shown, so a click always toggles
         * the group of the row being displayed.
         */
        protected Group mGroup;

        public Ivh(View itemView) {
            super(itemView);
            mView = itemView;
            mView.setOnClickListener(this);
            mText = itemView.findViewById(R.id.tmgs_item_text);
        }

        @Override
        public void onClick(View view) {
            // The row's activated state mirrors the builder because setGroup sets it from
            // isPdfGroupSelected. The toggle flips both together.
            boolean selected = mView.isActivated();
            mNewFilterBuilder.setGroupSelected(mGroup, !selected);
            mView.setActivated(!selected);
        }

        public void setGroup(Group placeholder) {
            mGroup = placeholder;
            mText.setText(mGroup.getName());

            // Reading the state from the builder on every bind is what makes notifyDataSetChanged
            // refresh rows after a bulk select or unselect.
            mView.setActivated(mNewFilterBuilder.isPdfGroupSelected(placeholder));
        }
    }
}

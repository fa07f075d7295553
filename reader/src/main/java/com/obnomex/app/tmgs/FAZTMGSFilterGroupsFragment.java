/*
 * Group filter screen that hides a group when another group of its type is already selected, and
 * applies each choice to every group of that type. onCreate keeps the full list in mAllGroups and
 * narrows mGroups to top-level groups. Selecting a group, singly or through select-all, also sets
 * its subgroups and the other groups of the same GroupType in the filter builder.
 */
package com.obnomex.app.tmgs;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.obnomex.app.FAZApp;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.tmgs.TMGSFilterGroupsFragment;

import java.util.ArrayList;
import java.util.List;

public class FAZTMGSFilterGroupsFragment extends TMGSFilterGroupsFragment {


    /**
     * Full group list from the base class, saved before mGroups is narrowed. It is null until
     * onCreate runs.
     */
    private List<Group> mAllGroups;

    @Override
    protected Ivh createItemViewHolder(View view) {
        return new FAZIvh(view);
    }

    @Override
    public void onClick(View v) {
        if (v == mSelectAllBtn) {
            for (Group g : mGroups) {
                mNewFilterBuilder.setGroupSelected(g, true);
                selectSubgroups(g, true);
            }
            mAdapter.notifyDataSetChanged();

        }
        else {
            super.onClick(v);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A top-level group (parent id -1) stays if its type is selected, or if no other group of
        // its type is selected. Example: P (type X, unselected) and Q (type X, selected) leave
        // only Q. R and S of type Y, neither selected, both stay.
        mAllGroups = mGroups;
        if (mAllGroups != null) {
            List<Group> retVal = new ArrayList<>();
            for (Group g : mAllGroups) {
                if(g.getParentGroupId() != -1){
                    continue;
                }
                if(FAZApp.get().getFAZUserIssuesPolicy().isSelectedTypeForGroup(g)) {
                    retVal.add(g);
                    continue;
                }
                boolean found = false;
                for(Group secondary : mAllGroups){
                    if(secondary.getGroupId() != g.getGroupId() && FAZUserIssuesPolicy.GroupType.fromGroup(secondary) == FAZUserIssuesPolicy.GroupType.fromGroup(g)){
                        if(FAZApp.get().getFAZUserIssuesPolicy().isSelectedTypeForGroup(secondary)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    retVal.add(g);
                }
            }
            mGroups = retVal;
        }
    }

    /**
     * Sets active on the parent's direct subgroups and on every other group in the full list that
     * shares its GroupType, including groups hidden in onCreate.
     */
    protected void selectSubgroups(Group parent, boolean active){
        if (parent.getSubGroups() != null) {
            for( Group g : parent.getSubGroups() ){
                mNewFilterBuilder.setGroupSelected(g, active);
            }
        }
        if (mAllGroups != null ) {
            FAZUserIssuesPolicy.GroupType parentType = FAZUserIssuesPolicy.GroupType.fromGroup(parent);
            for( Group g : mAllGroups) {
                if (parentType == FAZUserIssuesPolicy.GroupType.fromGroup(g) && g.getGroupId() != parent.getGroupId()) {
                    mNewFilterBuilder.setGroupSelected(g, active);
                }
            }
        }
    }

    protected class FAZIvh extends TMGSFilterGroupsFragment.Ivh{

        public FAZIvh(View view) {
            super(view);
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);
            // The state is read after super.onClick, so the new activated state is copied onto the
            // related groups.
            boolean active = mView.isActivated();
            selectSubgroups(mGroup, active);
        }


    }
}

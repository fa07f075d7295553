/*
 * Shows the user's issues in a RecyclerView grid through a GridAdapter and links it to an
 * EditMode. The constructor creates both through overridable factory methods. On each resume the
 * fragment registers for three events. It then loads the edit mode's current state if editing is
 * on, or else the processed issues of the user-issues model. While editing, uiEvent shows
 * edit-state changes and ignores model updates. Once editing is off, model updates feed the
 * adapter again.
 */
package com.obnomex.p4p.ui;

import com.obnomex.p4p.core.App;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

public class P4PBaseMyIssuesFragment extends P4PBaseFragment implements EvReceiver {

    public static final String TAG = "P4PLib2";
    protected RecyclerView mRecyclerView;
    protected GridAdapter mAdapter;

    private EditMode mEditMode = null;


    public P4PBaseMyIssuesFragment() {

        mAdapter = createAdapter();
        mEditMode = createEditMode();
    }


    protected GridAdapter createAdapter() {
        return new GridAdapter(this, R.layout.test_myissues_item, R.layout.test_myissues_stack_item, R.layout.test_myissues_bookmark_item);
    }

    protected EditMode createEditMode() {
        // true gives back-stack behavior, so a back press undoes the last mark.
        return new EditMode(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View source = inflater.inflate(R.layout.test_myissues_fragment, container, false);
        mRecyclerView = (RecyclerView) source.findViewById(R.id.grid);
        mRecyclerView.setAdapter(mAdapter);
        return source;
    }


    @Override
    public void onResume() {
        super.onResume();
        setupOnResume();
    }

    protected void setupOnResume() {
        EV.register("evUserIssuesUpdated", this);
        EV.register("evEditModeStateChanged", this);
        EV.register("evUserDownloadedIssuesUpdated", this);

        if (getEditMode().isOn()) {
            List<Object> state = getEditMode().getCurrentState();
            loadData(state);

        } else {
            UserIssuesModel model = App.get().getUserIssuesPolicy().getUserIssuesModel();
            // With no model yet the grid shows an empty list rather than null data.
            if(model==null)loadData(new ArrayList<>());
            else loadData(model.getProcessedIssues());
        }
    }

    protected void loadData(List<? extends Object> list) {
        if (mAdapter != null) mAdapter.setData(list);
    }

    @Override
    public boolean uiEvent(String id, Object o) {

        // When canHandleUIEvent is false the event is not consumed.
        if(!canHandleUIEvent())return false;

        if (id.equals("evEditModeStateChanged")) {
            // After done or cancel nothing reloads here. The grid keeps the last edit state until
            // an evUserIssuesUpdated event or the next resume.
            if (getEditMode().isOn()) {
                List<Object> state = getEditMode().getCurrentState();
                onUserIssuesUpdated(state);
            }
        } else if (id.equals("evUserIssuesUpdated")) {
            // The payload is cast without a check, and any exception while loading it is
            // swallowed.
            List<Object> objects = (List<Object>) o;
            try {
                if (!getEditMode().isOn())
                    onUserIssuesUpdated(objects);

            } catch (Throwable t) {

            }
        }else if(id.equals("evUserDownloadedIssuesUpdated")){
            // This only rebinds the current items and does not reload the list.
            if(mRecyclerView.getAdapter()!=null)mRecyclerView.getAdapter().notifyDataSetChanged();
        }
        return true;
    }

    protected void onUserIssuesUpdated(List<Object> issues) {
        loadData(issues);
    }


    public EditMode getEditMode() {
        return mEditMode;
    }

    public void startEditMode() {
        // The adapter's current list becomes the start state. setData replaces mItems instead of
        // changing it, so that list is not altered by later loads.
        getEditMode().startEdit(mAdapter.mItems);

    }

    public void setEditMode(EditMode mode){
        // The new instance replaces the old one, and none of the old instance's marks or states
        // carry over.
        mEditMode=mode;
    }

    public void scrollToTop() {
        if (mRecyclerView != null) mRecyclerView.scrollToPosition(0);
    }
}

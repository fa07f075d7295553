/*
 * Lists the hits of the saved topics. It builds a topic-monitor query from the manager's current
 * folders, loads it from server and cache, and shows it through setQuery. Loads happen on resume
 * and again whenever EV_TOPIC_FOLDERS_UPDATED arrives while the screen is resumed.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4plib.R;

/**
 * The topic monitor: the hits of the saved topics. It reloads when the topics change.
 */
public class TMGSTopicMonitorFragment extends TMGSListFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.p4p_tmgs_topic_monitor_fragment, container, false);
        setupListViews(v.findViewById(R.id.tmgs_recycler_view), v.findViewById(R.id.tmgs_progress_view), v.findViewById(R.id.tmgs_empty_view));
        return v;
    }

    @Override
    protected void setupListViews(androidx.recyclerview.widget.RecyclerView recyclerView, View progressView, View emptyView) {
        super.setupListViews(recyclerView, progressView, emptyView);
        // Registered only once the list views are set up.
        EV.register(TMGSManager.EV_TOPIC_FOLDERS_UPDATED, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadTopics();
    }

    protected void loadTopics() {
        TMGSManager man = TMGSManager.get();
        // With no manager or no topics loaded yet, nothing is shown; the topics' later update
        // event starts the load.
        if (man == null || man.getTopicFolders() == null)
            return;
        TMGSQuery q = man.getTopicMonitor(man.getAppCallback().getDefaultFilter(), man.getTopicFolders());
        if (q == null)
            return;
        setQuery(q);
        // Cached under "TOPIC_MONITOR_GET".
        q.loadFromServerAndCache("TOPIC_MONITOR_GET");
    }

    @Override
    public boolean uiEvent(String name, Object data) {
        // Updates that arrive while not resumed are skipped; onResume then reloads. Other events
        // go to the list fragment.
        if (TMGSManager.EV_TOPIC_FOLDERS_UPDATED.equals(name) && isResumed()) {
            loadTopics();
            return true;
        }
        return super.uiEvent(name, data);
    }
}

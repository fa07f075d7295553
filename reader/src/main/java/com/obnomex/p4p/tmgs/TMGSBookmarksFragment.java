package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;

import java.util.List;

/**
 * The bookmarks ("Merkzettel") list: the bookmarks of the callback's bookmarks IO, sent to the
 * search server, which answers with their articles' texts. It reloads when the bookmarks change.
 */
public class TMGSBookmarksFragment extends TMGSListFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.p4p_tmgs_bookmarks_fragment, container, false);
        setupListViews(v.findViewById(R.id.tmgs_recycler_view), v.findViewById(R.id.tmgs_progress_view), v.findViewById(R.id.tmgs_empty_view));
        return v;
    }

    @Override
    protected void setupListViews(androidx.recyclerview.widget.RecyclerView recyclerView, View progressView, View emptyView) {
        super.setupListViews(recyclerView, progressView, emptyView);
        EV.register("evBookmarksUpdated", this);
    }

    @Override
    public void onResume() {
        super.onResume();
        App.get().getBookmarksPolicy().onEnterBookmarksScreen();
        loadBookmarks();
    }

    protected void loadBookmarks() {
        TMGSManager man = TMGSManager.get();
        // before the app's init (a start by a deeplink) there is no user id yet: the splash's end resumes the list
        if (man == null || man.getAppCallback().getBookmarksIO() == null || App.get().getUserIdPolicy().getUserId() == null)
            return;
        List<TMGSBookmark> bookmarks = man.getAppCallback().getBookmarksIO().getBookmarks();
        TMGSQuery.Builder b = new TMGSQuery.Builder();
        b.setType(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE)
                .setAppId(man.getAppCallback().getAppId())
                .setSsoId(man.getAppCallback().getSsoid())
                .setBookmarks(bookmarks)
                .setFilter(man.getAppCallback().getDefaultBookmarksFilter());
        TMGSQuery q = b.build();
        setQuery(q);
        q.execute();
    }

    @Override
    public boolean uiEvent(String name, Object data) {
        if ("evBookmarksUpdated".equals(name) && isResumed()) {
            loadBookmarks();
            return true;
        }
        return super.uiEvent(name, data);
    }
}

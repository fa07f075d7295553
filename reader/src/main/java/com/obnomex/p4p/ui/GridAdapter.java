/*
 * Feeds a RecyclerView with a mixed list of issues, issue stacks and bookmarks. setData and
 * setIssuesData each install a new item list and call notifyDataSetChanged. getItemViewType
 * returns a layout resource id as the view type, so onCreateViewHolder can inflate that id
 * directly and give the view holder the owning fragment. onBindViewHolder then calls the holder's
 * setup overload that matches the item type. Stable ids come from each item's own id.
 */
package com.obnomex.p4p.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueStack;
import com.obnomex.p4p.policies.bookmarks.Bookmark;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<IssueItemViewHolder> {

    protected P4PBaseMyIssuesFragment mFragment;
    protected List<Object> mItems;

    protected int mIssueItemViewLayout;
    protected int mStackItemViewLayout;
    protected int mBookmarkItemViewLayout;

    public GridAdapter(P4PBaseMyIssuesFragment f, int itemViewLayout, int stackViewLayout, int bookmarkItemViewLayout) {
        // Stable ids depend on getItemId returning the same value for the same item across setData
        // calls.
        setHasStableIds(true);
        mFragment = f;
        mIssueItemViewLayout = itemViewLayout;
        mStackItemViewLayout = stackViewLayout;
        mBookmarkItemViewLayout = bookmarkItemViewLayout;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        Object o = mItems.get(position);
        if (o instanceof Issue) {
            return ((Issue) o).getId();
        } else if (o instanceof IssueStack) {
            return ((IssueStack) o).getUniqueId();
        }else if(o instanceof Bookmark){
            return ((Bookmark)o).getUniqueId();
        }

        // Fallback for other types, based on position. For example, position 3 yields
        // Long.MIN_VALUE + 3.
        return Long.MIN_VALUE + position;
    }

    @Override
    public int getItemViewType(int position) {
        Object o = mItems.get(position);
        // The layout ids themselves act as view types. Anything that is neither a stack nor a
        // bookmark uses the issue layout.
        if (o instanceof IssueStack) return mStackItemViewLayout;
        else if(o instanceof Bookmark)return mBookmarkItemViewLayout;
        else {
            return mIssueItemViewLayout;
        }
    }



    /**
     * A null argument sets mItems to null, so getItemCount reports 0. Otherwise only issues,
     * stacks and bookmarks are kept.
     */
    public synchronized void setData(List<? extends Object> mObjects) {

        // A new list is built on each call instead of changing the old one. A list already handed
        // out, such as the edit mode start state taken from mItems, therefore stays as it was.
        mItems = new ArrayList<>();
        if (mObjects != null) {
            Iterator<? extends Object> oldList = mObjects.iterator();
            while(oldList.hasNext()){
                Object o = oldList.next();
                if(o instanceof Issue || o instanceof IssueStack || o instanceof Bookmark){
                    mItems.add(o);
                }else{
                    // Unsupported items are also removed from the caller's own list through its
                    // iterator. The list passed in must therefore allow removal whenever it holds
                    // such items.
                    oldList.remove();
                }
            }


        } else {
            mItems = null;
        }


        notifyDataSetChanged();
    }

    public synchronized void setIssuesData(List<Issue> mIssues) {

        if(mIssues==null){
            this.mItems = null;
            notifyDataSetChanged();
            return;
        }

        // This local shadows the field and is assigned to it only once it is filled.
        final List<Object> mItems = new ArrayList<>(mIssues.size());
        for(Object o:mIssues){
            mItems.add(o);
        }

        this.mItems =  mItems;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(IssueItemViewHolder holder, int position) {


        Object issueStackOrIssue = mItems.get(position);
        if(issueStackOrIssue instanceof Issue){
            holder.setup((Issue)issueStackOrIssue);
        }else if(issueStackOrIssue instanceof IssueStack){
            holder.setup((IssueStack)issueStackOrIssue);
        }else if(issueStackOrIssue instanceof Bookmark){
            holder.setup((Bookmark)issueStackOrIssue);
        }

    }

    @Override
    public IssueItemViewHolder onCreateViewHolder(ViewGroup parent, int viewLayout) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewLayout, parent, false);

        IssueItemViewHolder holder = new IssueItemViewHolder(v,mFragment);

        return holder;

    }




}

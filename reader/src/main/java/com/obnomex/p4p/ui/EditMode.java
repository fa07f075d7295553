/*
 * Tracks an edit session in which the user marks displayed issues, issue stacks and bookmarks for
 * removal, and then deletes them for real. startEdit keeps the given list as the start state and
 * pushes a copy of it as the base state. Each markToBeRemoved pushes the marked object and a new
 * filtered list, so the states stack stays one entry deeper than the marks stack. While the mode
 * is on, getCurrentState shows the top state. handleBackPressed or unmarkToBeRemoved rolls marks
 * back, and done hands the marks to performRemove. Every change posts "evEditModeStateChanged"
 * with this instance, and startEdit must run before any mark or isMarked call because it creates
 * both stacks.
 */
package com.obnomex.p4p.ui;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueStack;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.bookmarks.BookmarksModelBuilder;
import com.obnomex.p4p.policies.userissues.UserIssuesModelBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class EditMode{

    public static final String TAG = "P4PLib2";

    /**
     * Switched on by startEdit and off by done or cancel. While off, getCurrentState returns
     * mStartState.
     */
    protected boolean mIsOn = false;

    protected List<Object> mStartState;
    /**
     * Index 0 is the base copy made by startEdit. Each later entry is the list left after one more
     * mark.
     */
    protected Stack<List<Object>> mChangedStates;
    /**
     * Marks in the order they were made, one per state above the base. done passes this same stack
     * to performRemove as the list of things to delete.
     */
    protected Stack<Object> mMarkedObjects;
    /**
     * When true, back presses undo one mark at a time and unmarkToBeRemoved does nothing. When
     * false, a back press cancels the whole session.
     */
    protected boolean mBackStackBehavior;


    public EditMode(boolean backStackBehavior) {
        mBackStackBehavior = backStackBehavior;
    }


    public void startEdit(List<Object> response) {
        mStartState = response;
        mChangedStates = new Stack<>();
        mMarkedObjects = new Stack<>();

        // mStartState holds the caller's list as it is. Only this shallow copy enters the states
        // stack, so filtering never touches the start list.
        List<Object> copy = new ArrayList<>(response);
        mChangedStates.push(copy);
        mIsOn = true;
        update();
    }


    public boolean isOn() {
        return mIsOn;
    }


    public boolean isMarked(Object o) {
        return mMarkedObjects.contains(o);
    }

    public List<Object> getCurrentState() {
        if (isOn())
            return mChangedStates.peek();
        else return mStartState;
    }

    /**
     * Builds the next state by filtering the current one. Issues match on getId, and stacks and
     * bookmarks match on getUniqueId. For any other type of o the pushed state is an unchanged
     * copy. Example: with current [Issue 5, Stack{5,7}, Bookmark 9], marking Issue 5 gives
     * [Stack{7}, Bookmark 9].
     */
    public void markToBeRemoved(Object o) {
        mMarkedObjects.push(o);

        List<Object> curr = getCurrentState();
        List<Object> newState = new ArrayList<>();
        if (o instanceof Issue) {
            int id = ((Issue) o).getId();
            for (Object obj : curr) {
                if (obj instanceof Issue) {
                    if (id != ((Issue) obj).getId())
                        newState.add(obj);
                } else if (obj instanceof IssueStack) {
                    // The issue is removed from a new IssueStack built from the old one, not from
                    // the stack held in the current state. A stack that ends up with no issues
                    // stays in the list.
                    IssueStack s = new IssueStack((IssueStack) obj);
                    Iterator<Issue> it = s.getIssues().iterator();
                    while (it.hasNext()) {
                        Issue is = it.next();
                        if (is.getId() == id) {
                            it.remove();
                            // Only the first issue with that id is dropped from each stack.
                            break;
                        }
                    }

                    newState.add(s);
                } else newState.add(obj);
            }

        } else if (o instanceof IssueStack) {
            long markeduid = ((IssueStack) o).getUniqueId();
            for (Object obj : curr) {
                if (obj instanceof IssueStack) {
                    IssueStack os = (IssueStack) obj;
                    if (os.getUniqueId() != markeduid)
                        newState.add(os);
                } else newState.add(obj);
            }
        } else if (o instanceof Bookmark) {

            Bookmark bookmark = (Bookmark) o;
            long markeduid = bookmark.getUniqueId();
            for (Object obj : curr) {
                if (obj instanceof Bookmark) {
                    Bookmark os = (Bookmark) obj;
                    if (os.getUniqueId() != markeduid)
                        newState.add(os);
                } else newState.add(obj);
            }
        }

        // Exactly one state is pushed per mark. This keeps the two stacks paired, which is what
        // handleBackPressed relies on.
        mChangedStates.push(newState);
        update();
    }

    /**
     * Removes the first occurrence of o from the marks, rewinds to the base state, and replays the
     * remaining marks in their original order. Each replay pushes a state and posts an event.
     */
    public void unmarkToBeRemoved(Object o) {

        if(mBackStackBehavior)return;

        if (mMarkedObjects.contains(o))
            mMarkedObjects.remove(o);

        List<Object> marked = new ArrayList<>(mMarkedObjects);
        // Cleared because each replayed markToBeRemoved pushes its object again. Without this the
        // marks would be duplicated.
        mMarkedObjects.clear();
        while (mChangedStates.size() > 1) mChangedStates.pop();
        for (Object m : marked) markToBeRemoved(m);

        update();
    }


    /**
     * The marks are not cleared here. After this call getCurrentState returns the pre-edit start
     * list, while removal goes on asynchronously.
     */
    public void done() {
        mIsOn = false;
        performRemove(mMarkedObjects);
        update();
    }

    /**
     * Discards the session without deleting anything. The stacks stay as they are until the next
     * startEdit replaces them.
     */
    public void cancel() {
        if (!mIsOn) return;
        mIsOn = false;

        update();

    }

    /**
     * Returns true when the press was consumed, and false whenever edit mode is off. In back-stack
     * mode it undoes the latest mark, or cancels once only the base state remains.
     */
    public boolean handleBackPressed() {
        if (mBackStackBehavior) {
            if (isOn()) {
                if (mChangedStates.size() > 1) {
                    mChangedStates.pop();
                    if(mMarkedObjects.size()>0)mMarkedObjects.pop();
                    update();
                } else cancel();
                return true;
            }
        } else {
            if (isOn()) {
                cancel();
                update();
                return true;
            }
        }

        return false;
    }

    //***************** For UserIssue removal

    protected void performRemove(List<Object> res) {

        // An empty mark list posts no events at all.
        if (res.isEmpty()) return;

        EV.post("evEditModeDeleteInProgress", true);

        Runnable r = new Runnable() {
            @Override
            public void run() {

                // Each builder is obtained from its model only when the first item of its kind
                // appears. onPerformRemoveFinished then skips any builder that is still null.
                UserIssuesModelBuilder builder = null;
                BookmarksModelBuilder bookmarkBuilder = null;
                long totalTrashed = 0;
                try {
                    // The marks are walked by index from bottom to top, which is the order they
                    // were made.
                    for (int i = 0; i < res.size(); i++) {
                        Object o = res.get(i);
                        long trashed = 0;
                        if (o instanceof Issue) {
                            if(builder==null)builder= App.get().getUserIssuesPolicy().getUserIssuesModel().modify();
                            trashed = performRemoveIssue(builder, (Issue) o);
                        } else if (o instanceof IssueStack) {
                            if(builder==null)builder= App.get().getUserIssuesPolicy().getUserIssuesModel().modify();
                            final IssueStack is = (IssueStack) o;
                            for (Issue stackIssue : is.getIssues()) {
                                // For a stack, every issue in it is removed and the purge results
                                // are summed.
                                trashed += performRemoveIssue(builder, stackIssue);
                            }
                        }else if(o instanceof Bookmark){
                            if(bookmarkBuilder==null)bookmarkBuilder= App.get().getBookmarksPolicy().getBookmarksModel().modify();
                            trashed = performRemoveBookmark(bookmarkBuilder, (Bookmark)o);
                        }else{
                            trashed = performRemoveObject(o);
                        }

                        totalTrashed += trashed;
                    }

                    // Reached when every removal finished without throwing; otherwise the catch
                    // rebuilds the models with the removals done so far.
                    onPerformRemoveFinished(builder,bookmarkBuilder,totalTrashed);


                } catch (Throwable t) {
                    t.printStackTrace();
                    try {
                        // On a failure, the builders still get built with whatever removals were
                        // done before the throw. totalTrashed covers only the items that
                        // completed.
                        onPerformRemoveFinished(builder, bookmarkBuilder, totalTrashed);
                    } catch (Throwable t2) {
                        t2.printStackTrace();
                    }
                }

                EV.post("evEditModeDeleteInProgress", false);


            }
        };

        App.get().getP4PSerialExecutor().execute(r);


    }


    /**
     * Hook for types other than Issue, IssueStack and Bookmark. By default it removes nothing and
     * contributes 0.
     */
    protected long performRemoveObject(Object o){
        return 0;
    }

    /**
     * Removes the issue from the user-issues model by id, then purges its directory. The purge
     * result is added to the total.
     */
    protected long performRemoveIssue(UserIssuesModelBuilder builder, Issue issue) {
        builder.removeIssue(issue.getId());
        return issue.getDir().purge();
    }

    protected long performRemoveBookmark(BookmarksModelBuilder builder, Bookmark bookmark) {
        builder.remove(bookmark);
        return 0;
    }


    /**
     * trashed is not used here but is passed on to any override.
     */
    protected void onPerformRemoveFinished(UserIssuesModelBuilder userIssuesModelBuilder, BookmarksModelBuilder bookmarksModelBuilder, long trashed) {
        if(userIssuesModelBuilder!=null)userIssuesModelBuilder.buildAndUpdate(true);
        if(bookmarksModelBuilder!=null)bookmarksModelBuilder.buildAndUpdate(true);
    }



    /**
     * Unlike markToBeRemoved, this changes the given list, and the stacks inside it, in place. For
     * an issue it removes every top-level match and the first match in each stack. For a stack it
     * removes the first one with that uid and returns true at once. Other types return false.
     */
    protected boolean removeObject(Object o, List<Object> objects) {
        boolean changed = false;
        if (o instanceof Issue) {
            int id = ((Issue) o).getId();
            Iterator<Object> iterator = objects.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                if (obj instanceof Issue) {
                    if (id == ((Issue) obj).getId()) {
                        changed = true;
                        iterator.remove();
                    }
                } else if (obj instanceof IssueStack) {
                    IssueStack s = (IssueStack) obj;
                    Iterator<Issue> it = s.getIssues().iterator();
                    while (it.hasNext()) {
                        Issue is = it.next();
                        if (is.getId() == id) {
                            it.remove();
                            changed = true;
                            break;
                        }
                    }
                }


            }


        } else if (o instanceof IssueStack) {
            long markeduid = ((IssueStack) o).getUniqueId();
            Iterator<Object> it = objects.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                if (obj instanceof IssueStack) {
                    IssueStack os = (IssueStack) obj;
                    if (os.getUniqueId() == markeduid) {
                        it.remove();
                        return true;
                    }
                }
            }
        }


        return changed;
    }


    /**
     * Listeners get this instance and read getCurrentState from it.
     */
    protected void update() {
        EV.post("evEditModeStateChanged", this);
    }

    public int getMarkedItemCount() {
        return mMarkedObjects.size();
    }
}

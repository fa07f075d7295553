/*
 * Binds one TMGS list row and reacts to its buttons, extending the base holder with topic rows,
 * topic header rows and article body and group text. Buttons are looked up optionally, so one
 * holder class serves several row layouts. Clicks on topic rows are handled entirely here and
 * never reach the base handler, while other rows fall through to super.onClick. The holder also
 * receives the two event names it registers for in its constructor, and uses them to refresh the
 * push button and hit count of the bound topic row.
 */
package com.obnomex.app.tmgs;

import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.TopicsFragment;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.tmgs.TMGSAdapter;
import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSItemViewHolder;
import com.obnomex.p4p.tmgs.TMGSManager;

public class FAZTMGSItemViewHolder extends TMGSItemViewHolder implements EvReceiver {
    private View mPushBtn;
    private View mDeleteBtn;
    private View mSettingsBtn;
    private View mSeparator;
    private View mEmptySeparator;

    public FAZTMGSItemViewHolder(TMGSAdapter adapter, View itemView, int viewType) {
        super(adapter, itemView, viewType);

        // Each button may be absent from a given row layout, so a listener is attached only when
        // the view is found; the holder itself is the listener.
        mPushBtn = itemView.findViewById(R.id.btn_topic_push);
        if (mPushBtn != null) {
            mPushBtn.setOnClickListener(this);
        }

        mDeleteBtn = itemView.findViewById(R.id.btn_delete_topic);
        if (mDeleteBtn != null) {
            mDeleteBtn.setOnClickListener(this);
        }

        mSettingsBtn = itemView.findViewById(R.id.btn_settings);
        if (mSettingsBtn != null) {
            mSettingsBtn.setOnClickListener(this);
        }

        mSeparator = itemView.findViewById(R.id.separator);
        mEmptySeparator = itemView.findViewById(R.id.emptySeparator);

        // Registration happens once per holder at construction; uiEvent below handles both names
        // and ignores them while the host fragment is not attached.
        EV.register("EV_TOPIC_PUSH_STATE_CHANGED", this);
        EV.register("EV_NEW_TM_HITS_COUNT", this);
    }

    /**
     * Prefers the subtitle, with the article author appended, over the intro text; falls back to
     * the intro when the trimmed subtitle is null or empty or the item has no article.
     */
    @Nullable
    @Override
    protected Spanned getBodyText() {
        String bodyText = null;

        String subtitle = mItem.getSubtitle();
        if (subtitle != null) {
            subtitle = subtitle.trim();
        }

        if (subtitle == null || subtitle.length() == 0 || mItem.getArticle() == null) {
            bodyText = mItem.getTextIntro();
        } else {
            String articleAuthor = mItem.getArticle().getProperty("author");
            if (articleAuthor != null) {
                articleAuthor = articleAuthor.trim();
            }

            if (articleAuthor != null && articleAuthor.length() > 0) {
                // Prefixes "Von " unless the author already starts with "von" in any letter case,
                // e.g. "Redaktion" becomes "Von Redaktion" but "von Redaktion" stays as is.
                if (!articleAuthor.toLowerCase().startsWith("von")) {
                    articleAuthor = "Von " + articleAuthor;
                }

                // The byline is appended only when the subtitle does not already end with it,
                // compared case-insensitively; a period is added if missing, e.g. "Ein Text" gives
                // "Ein Text. Von Redaktion" and "Ein Text." gives "Ein Text. Von Redaktion".
                if (!subtitle.toLowerCase().endsWith(articleAuthor.toLowerCase())) {
                    if (!subtitle.endsWith(".")) {
                        subtitle = subtitle + ". " + articleAuthor;
                    } else {
                        subtitle = subtitle + " " + articleAuthor;
                    }
                }
            }
            bodyText = subtitle;
        }

        if (bodyText != null) {
            // The text is parsed as HTML, so markup in the subtitle or intro renders as styled
            // spans.
            return Html.fromHtml(bodyText);
        } else {
            return null;
        }
    }

    /**
     * Looks for the issue on the bookmark first (its own issue, then its article's issue),
     * otherwise on the article; with no issue found the group label is the empty string.
     */
    @Override
    protected String getGroupName() {
        Issue issue = null;

        if (mItem.getBookmark() != null) {
            issue = mItem.getBookmark().getIssue();
            if (issue == null
                    && mItem.getBookmark().getArticle() != null) {
                issue = mItem.getBookmark().getArticle().getIssue();
            }
        } else if (mItem.getArticle() != null) {
            issue = mItem.getArticle().getIssue();
        }

        if (issue != null) {
            // The label is the displayed name of the parent group (or the issue's own group)
            // followed by the article's mainCategory, falling back to category; trim removes the
            // trailing space when no category exists.
            final String displayedGroupName = FAZUserIssuesPolicy.displayGroupName(issue.getGroup().getParentGroupOrSelf());
            String categoryName = "";

            if (mItem.getArticle() != null) {
                String property = mItem.getArticle().getProperty("mainCategory");
                if (property == null || property.length() == 0) {
                    property = mItem.getArticle().getProperty("category");
                }

                if (property != null) {
                    categoryName = property;
                }
            }
            return (displayedGroupName + " " + categoryName).trim();
        } else {
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        if (mItem.getType() == TMGSItem.ItemType.CUSTOM
                && mItem instanceof FAZTMGSTopicItem) {
            final FAZTMGSTopicItem topic = (FAZTMGSTopicItem) mItem;

            // Tapping a topic row resets that folder's new-hits count and expands or collapses its
            // hits in the adapter; the full refresh also redraws every row's separators.
            if (v == itemView) {
                if (mAdapter instanceof FAZTMGSTopicAdapter) {
                    TMGSManager.get().resetTmNewHitsCount(((FAZTMGSTopicItem)mItem).getFolder());
                    ((FAZTMGSTopicAdapter) mAdapter).toggleTopic(topic);
                    mAdapter.notifyDataSetChanged();
                }
            } else if (v == mPushBtn) {
                // The button's activated state drives the toggle: it is flipped first, then the
                // new value is saved in the push policy and tracked.
                mPushBtn.setActivated(!mPushBtn.isActivated());
                FAZApp.get().getPushMessagesPolicy().setPushState(topic.getFolder(), mPushBtn.isActivated());
                FAZTrackingManager.get().trackPushForTopic(topic.getFolder(), mPushBtn.isActivated());
            } else if (v == mDeleteBtn) {
                // The dialog needs a Context, so nothing happens while the host fragment has none.
                if (mAdapter.getHostFragment().getContext() != null) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(mAdapter.getHostFragment().getContext(), R.style.FAZAppTheme_Alert);
                    // Author topics get a different confirmation text than phrase topics.
                    alert.setMessage(FAZTMGSManager.isAuthorTopic(topic.getFolder()) ? R.string.topic_delete_author_alert_text : R.string.topic_delete_alert_text);
                    alert.setPositiveButton(R.string.topic_delete_alert_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // On confirmation the row is removed from the adapter before the topic
                            // is unset for its clean phrase; the deletion is tracked with false
                            // and the author flag.
                            if (mAdapter instanceof FAZTMGSTopicAdapter) {
                                ((FAZTMGSTopicAdapter) mAdapter).removeTopic(topic);
                            }
                            TMGSManager.get().unsetTopicForPhrase(topic.getFolder().getCleanPhrase());
                            FAZTrackingManager.get().trackTopicAction(topic.getFolder().getCleanPhrase(),
                                    false, FAZTMGSManager.isAuthorTopic(topic.getFolder()));
                        }
                    });
                    alert.setNegativeButton(R.string.topic_delete_alert_negative, null);
                    alert.create().show();
                }
            }

            // Topic rows return here, so neither the base click handling nor the bookmark toggle
            // below ever runs for them.
            return;
        } else if (mItem.getType() == TMGSItem.ItemType.CUSTOM
                && mItem instanceof FAZTMGSTopicHeaderItem) {
            // The header's settings button switches a TopicsFragment host into settings mode;
            // unlike topic rows, header clicks still continue to super.onClick.
            if (v == mSettingsBtn) {
                if (mAdapter.getHostFragment() instanceof TopicsFragment) {
                    //show settings
                    ((TopicsFragment) mAdapter.getHostFragment()).setSettingsMode(true);
                }
            }
        }

        super.onClick(v);

        // Bookmark toggling runs after the base handler, and the value returned by toggleBookmark
        // becomes the button's activated state.
        if (v == mBookmarkBtn) {
            mBookmarkBtn.setActivated(mItem.toggleBookmark());
            FAZTrackingManager.get().trackBookmarkAction(mItem.getArticle());
        }
    }

    /**
     * Shows exactly one of the two separators and does nothing on layouts lacking either view; the
     * topic adapter shows the empty separator for collapsed topics.
     */
    public void setEmptySeparatorVisible(boolean isVisible) {
        if (mEmptySeparator == null || mSeparator == null) {
            return;
        }

        mEmptySeparator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        mSeparator.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setup(TMGSItem item) {
        super.setup(item);

        // The no-access mark is hidden only when the app callback reports the item's issue as
        // accessible.
        if (mNoAccessMark != null) {
            if (TMGSManager.get().getAppCallback().isIssueAccessible(mItem.getIssueId())) {
                mNoAccessMark.setVisibility(View.GONE);
            } else {
                mNoAccessMark.setVisibility(View.VISIBLE);
            }
        }

        // Topic rows show the folder name and the hit count, and the push button mirrors the
        // stored push state; header rows set only their title.
        if (item.getType() == TMGSItem.ItemType.CUSTOM
                && item instanceof FAZTMGSTopicItem) {
            final FAZTMGSTopicItem topicItem = (FAZTMGSTopicItem) item;

            mTitleText.setText(topicItem.getTitle());
            mSubtitleText.setText(topicItem.getSubtitle());
            mPushBtn.setActivated(FAZApp.get().getPushMessagesPolicy().getTopicPushState(topicItem.getFolder()));
        } else if (item.getType() == TMGSItem.ItemType.CUSTOM
                && item instanceof FAZTMGSTopicHeaderItem) {
            final FAZTMGSTopicHeaderItem topicItem = (FAZTMGSTopicHeaderItem) item;
            mTitleText.setText(topicItem.getTitle());
        }
    }

    @Override
    public boolean uiEvent(String name, Object data) {
        // Events arriving while the adapter or host fragment is missing, not added or being
        // removed return false without touching any view.
        if (mAdapter == null || mAdapter.getHostFragment() == null
                || !mAdapter.getHostFragment().isAdded() || mAdapter.getHostFragment().isRemoving()) {
            return false;
        }

        if (name.equalsIgnoreCase("EV_TOPIC_PUSH_STATE_CHANGED")
                && mItem instanceof FAZTMGSTopicItem) {
            final FAZTMGSTopicItem topicItem = (FAZTMGSTopicItem) mItem;

            // Null data refreshes every topic row's push button; otherwise only the row whose
            // folder equals the data refreshes.
            if (data == null || data.equals(topicItem.getFolder())) {
                mPushBtn.setActivated(FAZApp.get().getPushMessagesPolicy().getTopicPushState(topicItem.getFolder()));
            }
        } else if (name.equalsIgnoreCase("EV_NEW_TM_HITS_COUNT")
                && mItem instanceof FAZTMGSTopicItem) {
            final FAZTMGSTopicItem topicItem = (FAZTMGSTopicItem) mItem;

            // Null or Integer data refreshes every topic row, while any other data refreshes only
            // the row with the matching folder, and the rest return true early.
            if (data != null && !(data instanceof Integer) && !data.equals(topicItem.getFolder())) {
                return true;
            }

            // The count is re-read into the item first, so the item's subtitle and the shown text
            // stay in step.
            topicItem.updateSubtitle();
            mSubtitleText.setText(topicItem.getSubtitle());
        }

        return true;
    }
}

/*
 * Shows suggested topic folders from the TMGS manager in a RecyclerView and lets the user open
 * each one or mark it as a topic. refreshContent pulls the suggestion folders and passes them
 * through the parent fragment's filter when the parent implements SearchSuggestionFilter. It then
 * replaces the adapter's list; this runs on resume and whenever either folder-update event
 * arrives. Each row holder keeps its bound folder and sets its mark button from whether the
 * manager already has a topic folder for that folder's clean phrase. Tapping a row hands the
 * folder to the parent SearchFragment; tapping the mark button adds or unsets the topic and
 * reports the new state to tracking.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionFragment extends P4PBaseFragment implements EvReceiver {
	
	/**
	 * Both are set in onCreateView; refreshContent and onHiddenChanged use mAdapter, so they rely
	 * on the view having been created first.
	 */
	protected RecyclerView mRecyclerView;
	protected SearchSuggestionAdapter mAdapter;
	
	/**
	 * Lets a parent fragment change the suggestion list before it is shown; filterItems below uses
	 * it only when the parent implements it.
	 */
	public interface SearchSuggestionFilter {
		List<TMGSTopicFolder> filterItems(List<TMGSTopicFolder> items);
	}
	
	/**
	 * Returns the list unchanged when the parent is not a filter, so a null list from the manager
	 * passes straight through to setItems.
	 */
	private List<TMGSTopicFolder> filterItems(List<TMGSTopicFolder> items) {
    	if (getParentFragment() instanceof SearchSuggestionFilter) {
    		return ((SearchSuggestionFilter) getParentFragment()).filterItems(items);
    	}
    	else {
    		return items;
    	}
    }
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.item_search_suggestion_recycler, container, false);
		mRecyclerView = view.findViewById(R.id.itemSearchSuggestionRecycler_recyclerView);
		mAdapter = new SearchSuggestionAdapter();
		mRecyclerView.setAdapter(mAdapter);
		// The custom animator makes change animations instant and disables rows while an animation
		// runs.
		mRecyclerView.setItemAnimator(new SearchSuggestionItemAnimator());
		return view;
	}
	
	/**
	 * Null when this fragment is not nested in a SearchFragment; row clicks then fall through to
	 * the mark-button logic.
	 */
	public SearchFragment getParentSearchFragment() {
		if (getParentFragment() instanceof SearchFragment) {
			return (SearchFragment) getParentFragment();
		}
		else {
			return null;
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Re-binds every row when the fragment is shown again, so mark states changed while hidden
		// become visible.
		if (hidden == false) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// After registering, refreshContent loads the current list instead of waiting for the next
		// update event.
		EV.register("EV_SUGGESTION_FOLDERS_UPDATED", this);
		EV.register("EV_TOPIC_FOLDERS_UPDATED", this);  
		refreshContent();
	}
	
	private FAZTMGSManager getTMGSManager() {
        return FAZTMGSManager.get();
    }
	
	/**
	 * When the manager is missing, the list is cleared instead of keeping stale rows.
	 */
	public void refreshContent() {
		if (getTMGSManager() != null) {
			List<TMGSTopicFolder> items = getTMGSManager().getSuggestionFolders();
			SearchSuggestionAdapter.setItems(mAdapter, filterItems(items));
		}
		else {
			SearchSuggestionAdapter.setItems(mAdapter, null);
		}
	}
	
	@Override
	public boolean uiEvent(String event, Object params) {
		// Returns false without refreshing when the base fragment says it cannot handle UI events;
		// any other event is still reported as handled.
		if (canHandleUIEvent() == false) return false;
		if (event.equals("EV_SUGGESTION_FOLDERS_UPDATED") || event.equals("EV_TOPIC_FOLDERS_UPDATED")) {
			refreshContent();
		}
		return true;
	}
	
	/**
	 * Keeps its own copy of the folders, filled only through setItems.
	 */
	private final class SearchSuggestionAdapter extends RecyclerView.Adapter<SearchSuggestionViewHolder> {
		
		private LayoutInflater layoutInflater;
		private ArrayList<TMGSTopicFolder> items;
		
		public SearchSuggestionAdapter() {
			items = new ArrayList<>();
			// Stable ids let RecyclerView keep each row matched to the same folder across
			// notifyDataSetChanged.
			setHasStableIds(true);
		}
		
		/**
		 * Clears and then copies the new list under the adapter's lock; null or empty input leaves
		 * an empty list, and notifyDataSetChanged runs in every case.
		 */
		static void setItems(SearchSuggestionAdapter adapter, List<TMGSTopicFolder> items) {
			synchronized (adapter) {
				adapter.items.clear();
				if (items != null && items.size() > 0) {
					adapter.items.addAll(items);
				}
				adapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * Out-of-range positions give null instead of throwing, which getItemId, getItemViewType
		 * and onBindViewHolder all accept.
		 */
		private TMGSTopicFolder getItem(int position) {
			TMGSTopicFolder returnItem = null;
			if (position >= 0 && position < items.size()) returnItem = items.get(position);
			return returnItem;
		}
		
		@Override
		public final int getItemCount() {
			return items.size();
		}
		
		@Override
		public final long getItemId(int position) {
			TMGSTopicFolder item = getItem(position);
			if (item != null) return item.getUniqueId();
			return RecyclerView.NO_ID;
		}
		
		@Override
		public final int getItemViewType(int position) {
			TMGSTopicFolder item = getItem(position);
			// The view type is the layout resource id itself, so onCreateViewHolder can inflate it
			// directly; author topics get the author row layout.
			if (FAZTMGSManager.isAuthorTopic(item)) return R.layout.item_search_suggestion_author;
			return R.layout.item_search_suggestion;
		}
		
		@Override
		public final void onBindViewHolder(@NonNull SearchSuggestionViewHolder viewHolder, int position) {
			viewHolder.setSuggestionTopic(getItem(position));
		}
		
		@NonNull
		@Override
		public final SearchSuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int resource) {
			// The inflater is created from the fragment's context on first use and reused
			// afterwards.
			if(layoutInflater == null) layoutInflater = LayoutInflater.from(getContext());
			View view = layoutInflater.inflate(resource, parent, false);
			return new SearchSuggestionViewHolder(view);
		}
		
	}
	
	/**
	 * Registers for topic-folder updates itself, so its mark button follows topic changes made
	 * elsewhere.
	 */
	private final class SearchSuggestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, EvReceiver {
		
		private TMGSTopicFolder mSuggestionTopic;
		
		private ImageView mImageView;
		private TextView mTitleTextView;
		private View mMarkButton;
		
		public SearchSuggestionViewHolder(View view) {
			super(view);
			view.setOnClickListener(this);
			
			mTitleTextView = view.findViewById(R.id.itemSearchSuggestion_titleTextView);
			mImageView = view.findViewById(R.id.itemSearchSuggestion_imageView);
			mMarkButton = view.findViewById(R.id.itemSearchSuggestion_markButton);
			mMarkButton.setOnClickListener(this);
			EV.register("EV_TOPIC_FOLDERS_UPDATED", this);
		}
		
		/**
		 * Activated means the manager already holds a topic folder for this folder's clean phrase;
		 * with no folder bound, the button is hidden.
		 */
		private void updateSetTopic() {
			if (mSuggestionTopic != null) {
				boolean isSet = SearchSuggestionFragment.this.getTMGSManager().getTopicFolderByPhrase(mSuggestionTopic.getCleanPhrase()) != null;
				mMarkButton.setActivated(isSet);
				mMarkButton.setVisibility(View.VISIBLE);
			}
			else {
				mMarkButton.setActivated(false);
				mMarkButton.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onClick(View v) {
			// When there is no parent SearchFragment, a row click falls through and acts like a
			// mark-button click.
			if (v == itemView) { // display suggestion
				SearchFragment parentSearchFragment = getParentSearchFragment();
				if (parentSearchFragment != null) {
					parentSearchFragment.showSuggestedTopic(mSuggestionTopic);
					return;
				}
			}
			if (mSuggestionTopic != null) {
				String term = mSuggestionTopic.getPhrase();
				
				// With no network for the action or an invalid phrase, the button is reset from
				// the manager's state and nothing is added or removed.
				if (SearchSuggestionFragment.this.getTMGSManager().getAppCallback().noNetworkForTMGSAction() || !SearchSuggestionFragment.this.getTMGSManager().isValidSearchTerm(term)) {
					updateSetTopic();
					return;
				}
				
				// The button is activated before addTopic and deactivated after
				// unsetTopicForPhrase, so the tracking call below reads the new state.
				if (mMarkButton.isActivated() == false) {
					mMarkButton.setActivated(true);
					SearchSuggestionFragment.this.getTMGSManager().addTopic(mSuggestionTopic);
				}
				else {
					SearchSuggestionFragment.this.getTMGSManager().unsetTopicForPhrase(mSuggestionTopic.getCleanPhrase());
					mMarkButton.setActivated(false);
				}
				
				// Update Tracking
				FAZTrackingManager.get().trackTopicAction(mSuggestionTopic.getCleanPhrase(), mMarkButton.isActivated(), FAZTMGSManager.isAuthorTopic(mSuggestionTopic));
			}
		}
		
		public synchronized void setSuggestionTopic(TMGSTopicFolder topic) {
			if (topic != null) {
				// Title and image are set only when the id differs from the bound folder, so
				// re-binding the same folder after notifyDataSetChanged does not reload the image.
				if (mSuggestionTopic == null || mSuggestionTopic.getUniqueId() != topic.getUniqueId()) { // update content
					mTitleTextView.setText(topic.getDisplayedName());
					// A null or empty image URL shows the default placeholder directly; otherwise
					// the images policy loads the URL with the same placeholder.
					if (topic.getImageUrl() != null && topic.getImageUrl().length() > 0) {
						App.get().getImagesPolicy().loadImage(App.get().getCurrentActivity(), topic.getImageUrl(), topic.getImageUrl(),
								mImageView, R.drawable.placeholder_topic_default);
					}
					else {
						mImageView.setImageResource(R.drawable.placeholder_topic_default);
					}
				}
			}
			else {
				mTitleTextView.setText(null);
				mImageView.setImageDrawable(null);
			}
			// The folder is stored only after the id check, so that check compares against the
			// previous folder; updateSetTopic then reads the new one.
			mSuggestionTopic = topic;
			updateSetTopic();
		}
		
		@Override
		public synchronized boolean uiEvent(String event, Object params) {
			if (canHandleUIEvent() == false) return false;
			if (event.equals("EV_TOPIC_FOLDERS_UPDATED")) {
				updateSetTopic();
			}
			return true;
		}
		
	} 
	
}

/*
 * Shows an audio player panel that mirrors the app's media session: a MediaControllerCompat
 * callback updates the title, play/pause buttons, progress bar, time label and speed label, and
 * hides the whole view when there is no usable metadata. The panel switches between a mini and a
 * full layout. The full layout attaches the shared player's controls and lists the current item's
 * chapters, episodes or subscriptions through an inner RecyclerView adapter. The callback is
 * registered in onResume and removed in onPause, and onMediaControllerCreated replays the
 * controller's current state and metadata so the panel is in sync as soon as a controller exists.
 */
package com.obnomex.app.audio

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.R
import com.obnomex.app.gui.BaseFragment
import com.obnomex.app.gui.CustomTimeBar
import com.obnomex.app.gui.CustomTypefaceSpan
import com.obnomex.audio.AudioActivityCompat
import com.obnomex.audio.gui.PlayerSpeedFragment
import com.obnomex.audio.media.AudioPlayer
import com.obnomex.audio.media.BaseMediaBrowserService
import com.obnomex.audio.media.PlayableItem
import com.obnomex.events.EV
import com.obnomex.events.EvReceiver
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Acts as the click listener for every button, as the audio activity's controller listener and as
 * a receiver on the EV event bus.
 */
class AudioPlayerFragment:BaseFragment(),
	View.OnClickListener,
	AudioActivityCompat.AudioActivityCompatListener,
	EvReceiver{

	companion object{
		/**
		 * Posted on the EV bus each time the callback shows or hides the root view, with the
		 * callback object as data.
		 */
		const val EV_PLAYER_VISIBILITY_CHANGED:String = "playerVisibilityChanged"
	}

	//ui
	private lateinit var mRootView:View
	/**
	 * Alternate layouts; showMinimizedPlayer and showMaximizedPlayer make one visible and hide the
	 * other, together with the matching maximize or minimize button.
	 */
	private lateinit var mMiniPlayerLayout:View
	private lateinit var mFullPlayerLayout:View
	private lateinit var mCloseButton:View
	private lateinit var mMaximizeButton:View
	private lateinit var mMinimizeButton:View
	private lateinit var mTitleTextView:TextView
	private lateinit var mDurationTextView:TextView
	private lateinit var mPlaybackProgressBar:ProgressBar
	private lateinit var mPrevButton:ImageButton
	private lateinit var mPlayButton:ImageButton
	private lateinit var mMiniPlayButton:ImageButton
	private lateinit var mPauseButton:ImageButton
	private lateinit var mMiniPauseButton:ImageButton
	private lateinit var mNextButton:ImageButton
	/**
	 * Container handed to the shared player by attachUi and detachUi; mTimeBar inside it also
	 * receives the chapter start marks from the adapter.
	 */
	private lateinit var mPlayerControl:View
	private lateinit var mTimeBar:CustomTimeBar
	private lateinit var mBottomLayout:View
	private lateinit var mChapterButton:Button
	private lateinit var mEpisodeButton:Button
	private lateinit var mSubscriptionButton:Button
	private lateinit var mPlaybackSpeedButton:Button
	private lateinit var mRecyclerView:RecyclerView

	private lateinit var mAdapter:AudioItemsAdapter

	//logic

	private var mMediaController:MediaControllerCompat? = null

	/**
	 * Current item of the shared player, kept only when it is a FAZAudioItem and null otherwise;
	 * episode rows compare against its itemId.
	 */
	private var mCurrentItem:PlayableItem? = null
	/**
	 * Last position and duration taken from the playback state; formatTime reads them as
	 * milliseconds, and the duration falls back to 1000 when the extras lack the key.
	 */
	private var mCurrentPosition:Long = 0
	private var mCurrentDuration:Long = 0

	/**
	 * Loaded once in onCreateView; activateButton and deactivateButton swap between them so the
	 * selected tab or row is shown bold.
	 */
	private var normalTypeface:Typeface? = null
	private var activatedTypeface:Typeface? = null

	/**
	 * Touches the view only when the activated flag actually flips, so repeated binding leaves an
	 * unchanged view alone.
	 */
	private fun activateButton(btn:TextView) {
		if(!btn.isActivated) {
			btn.isActivated = true
			btn.typeface = activatedTypeface
		}
	}

	private fun deactivateButton(btn:TextView){
		if(btn.isActivated) {
			btn.isActivated = false
			btn.typeface = normalTypeface
		}
	}

	/**
	 * Receives session updates; the same object is also called directly by
	 * onMediaControllerCreated and uiEvent to refresh from the controller's current values.
	 */
	private val mPlaybackCallback:MediaControllerCompat.Callback = object :MediaControllerCompat.Callback(){

		override fun onMetadataChanged(metadata:MediaMetadataCompat?) {
			// Metadata with a description and an attached context shows the panel; null metadata,
			// a missing description or a detached fragment hides it and clears the title.
			if(metadata != null && metadata.description != null && context != null) {
				// The visibility event is posted only on an actual change, not on every metadata
				// update.
				if(mRootView.visibility != View.VISIBLE) {
					mRootView.visibility = View.VISIBLE
					EV.post(EV_PLAYER_VISIBILITY_CHANGED, this)
				}
				var title:CharSequence? = metadata.description.title
				// Falls back to the display title when the description title is null or empty.
				if(title == null || title.isEmpty()) {
					title = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
				}
				val prefix = ""
				if(title == null) title = ""

				val titleText:String = if(prefix.isNotEmpty() && title.isNotEmpty()) "$prefix   " else prefix+ if(title.isNotEmpty()) title else ""

				val styledTitle = SpannableString(titleText)

				val font:Typeface? = ResourcesCompat.getFont(requireContext(), R.font.inter_432121_medium)
				val boldFont = ResourcesCompat.getFont(requireContext(), R.font.inter_760121_bold)

				styledTitle.setSpan(CustomTypefaceSpan("sans-serif", font, ResourcesCompat.getColor(requireContext().resources, R.color.text_a96, null)), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

				// The bold, colored span covers the title characters that come after the prefix.
				styledTitle.setSpan(CustomTypefaceSpan("sans-serif", boldFont, ResourcesCompat.getColor(requireContext().resources, R.color.text_select_B6, null)), 0+prefix.length, 0+prefix.length+title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

				// Text is replaced only when it differs; isSelected is set because a marquee
				// TextView scrolls only while selected.
				if(mTitleTextView.text != styledTitle) {
					mTitleTextView.text = styledTitle
					mTitleTextView.isSelected = true
					mTitleTextView.visibility = View.VISIBLE
				}
			}else{
				if(mRootView.visibility != View.GONE) {
					mRootView.visibility = View.GONE
					EV.post(EV_PLAYER_VISIBILITY_CHANGED, this)
				}
				mTitleTextView.text = null
				mTitleTextView.isSelected = false
				mTitleTextView.visibility = View.GONE
			}
		}

		// With extras, position and duration come from the keys playbackPosition and
		// playbackDuration; without them only a positive state.position is taken.
		override fun onPlaybackStateChanged(state:PlaybackStateCompat) {
			val extras = state.extras
			if(extras != null) {
				mCurrentPosition = extras.getLong("playbackPosition", 0)
				mCurrentDuration = extras.getLong("playbackDuration", 1000)
				// Scales the position to the bar's max: position 30000, duration 120000 and max
				// 1000 give progress 250. A zero duration gives 0 instead of dividing by zero.
				val progress = if(mCurrentDuration > 0) mCurrentPosition*mPlaybackProgressBar.max/mCurrentDuration else 0

				if(mCurrentDuration > 0) {
					// Activated label shows the total length; otherwise it shows the negative
					// remaining time, e.g. 30000 - 120000 = -90000, formatted as -01:30.
					if(mDurationTextView.isActivated) {
						mDurationTextView.text = formatTime(mCurrentDuration)
					}else{
						mDurationTextView.text = formatTime(mCurrentPosition - mCurrentDuration)
					}
				}else{
					mDurationTextView.text = formatTime(0)
				}
				mPlaybackProgressBar.progress = progress.toInt()
				updatePosition()
			}else if(state.position > 0) {
				mCurrentPosition = state.position
				mPlaybackProgressBar.progress = 0
				updatePosition()
			}
			// Only STATE_PLAYING shows the pause buttons; every other state, including buffering
			// and stopped, shows the play buttons in both layouts.
			if(state.state == PlaybackStateCompat.STATE_PLAYING) {
				mMiniPlayButton.visibility = View.INVISIBLE
				mPlayButton.visibility = View.INVISIBLE
				mMiniPauseButton.visibility = View.VISIBLE
				mPauseButton.visibility = View.VISIBLE
			}else{
				mMiniPlayButton.visibility = View.VISIBLE
				mPlayButton.visibility = View.VISIBLE
				mMiniPauseButton.visibility = View.INVISIBLE
				mPauseButton.visibility = View.INVISIBLE
			}

			updateSpeedText(state.playbackSpeed)
		}
	}

	/**
	 * Formats milliseconds as mm:ss, or hh:mm:ss from one hour up, with a leading minus for
	 * negative input: 90000 gives 01:30, 3725000 gives 01:02:05, -90000 gives -01:30.
	 */
	private fun formatTime(time:Long):String {
		val sb = StringBuilder()
		if(time < 0) {
			sb.append("-")
		}
		val formatted:String
		val timeLong:Long = abs(time)
		// Minutes and seconds are taken modulo the next larger unit by subtracting the whole hours
		// or minutes already counted.
		formatted = if(timeLong >= TimeUnit.HOURS.toMillis(1)) {
			String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(timeLong), TimeUnit.MILLISECONDS.toMinutes(timeLong)-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeLong)), TimeUnit.MILLISECONDS.toSeconds(timeLong)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeLong)))
		}else{
			String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(timeLong)-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeLong)), TimeUnit.MILLISECONDS.toSeconds(timeLong)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeLong)))
		}
		sb.append(formatted)
		return sb.toString()
	}

	/**
	 * Shows the full layout and hands mPlayerControl to the shared player, if one exists, so its
	 * controls drive this view.
	 */
	private fun showMaximizedPlayer() {
		mMiniPlayerLayout.visibility = View.GONE
		mFullPlayerLayout.visibility = View.VISIBLE
		mMaximizeButton.visibility = View.GONE
		mMinimizeButton.visibility = View.VISIBLE
		if(BaseMediaBrowserService.getPlayer() != null) {
			BaseMediaBrowserService.getPlayer().attachUi(mPlayerControl)
		}
	}

	/**
	 * Shows the mini layout and detaches mPlayerControl from the shared player, if one exists.
	 */
	private fun showMinimizedPlayer() {
		mMiniPlayerLayout.visibility = View.VISIBLE
		mFullPlayerLayout.visibility = View.GONE
		mMaximizeButton.visibility = View.VISIBLE
		mMinimizeButton.visibility = View.GONE
		if(BaseMediaBrowserService.getPlayer() != null) {
			BaseMediaBrowserService.getPlayer().detachUi(mPlayerControl)
		}
	}

	/**
	 * Refreshes the chapter highlight, then sets the prev and next buttons: by chapter when the
	 * item has chapters, otherwise by asking the shared player.
	 */
	private fun updatePosition() {
		mAdapter.updatePosition()
		if(mAdapter.mChapters.size > 0) {
			// enable prev/next according to the chapter that contains the current position
			for(i in mAdapter.mChapters.indices) {
				val curChapter:FAZAudioItem.FAZAudioItemChapter = mAdapter.mChapters[i]
				val nextChapter:FAZAudioItem.FAZAudioItemChapter? =
					if(i+1 < mAdapter.mChapters.size) mAdapter.mChapters[i+1]
					else null
				// A chapter contains the position when its start is at or before it and the next
				// chapter, if any, starts after it. Starts 0, 60000 and 120000 with position 70000
				// match index 1, enabling both buttons. A position before the first start matches
				// none and leaves both buttons as they were.
				if(curChapter.start <= mCurrentPosition && (nextChapter == null || nextChapter.start > mCurrentPosition)) {
					val prevAvailable = i > 0
					val nextAvailable = i < mAdapter.mChapters.size - 1
					mPrevButton.isEnabled = prevAvailable
					mNextButton.isEnabled = nextAvailable
					break
				}
			}
		}else{
			// Without chapters both buttons are disabled when there is no shared player.
			val player = BaseMediaBrowserService.getPlayer()
			mPrevButton.isEnabled = player != null && player.canGoToPrevTrack()
			mNextButton.isEnabled = player != null && player.canGoToNextTrack()
		}
	}

	/**
	 * Maps the speed to its label in player_speed_string_values, whose entries must line up index
	 * by index with AudioPlayer.getSupportedSpeed. Nothing happens while the fragment has no
	 * context.
	 */
	private fun updateSpeedText(currentSpeed:Float) {
		if(context != null) {
			val speedTexts = requireContext().resources.getStringArray(R.array.player_speed_string_values)
			val availableSpeed = AudioPlayer.getSupportedSpeed(context)

			// Starts one past the last index so a speed not found by the exact float comparison
			// falls through to the default below.
			var idx = availableSpeed.size
			for(i in availableSpeed.indices) {
				if (availableSpeed[i] == currentSpeed) {
					idx = i
					break
				}
			}
			// An unmatched speed, or an index beyond the label array, uses the default speed index
			// instead.
			if(idx < 0 || idx >= speedTexts.size) {
				idx = AudioPlayer.getDefaultSpeedIndex(context)
			}
			mPlaybackSpeedButton.text = speedTexts[idx]
		}
	}

	/**
	 * Dispatches by view identity; transport actions go through the activity's media controller
	 * and are skipped while the fragment has no activity.
	 */
	override fun onClick(v:View?) {
		if (v === mCloseButton) {
			if(activity != null){
				MediaControllerCompat.getMediaController(requireActivity()).transportControls.stop()
			}
		}else if (v === mMinimizeButton) {
			showMinimizedPlayer()
		}else if (v === mMaximizeButton) {
			showMaximizedPlayer()
		}else if (v === mPlayButton || v === mMiniPlayButton) {
			if(activity != null) {
				MediaControllerCompat.getMediaController(requireActivity()).transportControls.play()
			}
		}else if (v === mPauseButton || v === mMiniPauseButton) {
			if(activity != null) {
				MediaControllerCompat.getMediaController(requireActivity()).transportControls.pause()
			}
		}else if(v === mPlaybackSpeedButton) {
			// Speed is chosen in PlayerSpeedFragment; the label here changes only when the next
			// playback state arrives.
			if(activity != null) {
				val fragment = PlayerSpeedFragment()
				fragment.show(requireActivity().supportFragmentManager, "playerSpeedDialog")
			}
		}else if(v === mChapterButton) {
			mAdapter.setType(AudioItemsAdapterType.Chapters)
		}else if(v === mEpisodeButton) {
			mAdapter.setType(AudioItemsAdapterType.Episodes)
		}else if(v === mSubscriptionButton) {
			mAdapter.setType(AudioItemsAdapterType.Subscriptions)
		}else if(v === mNextButton) {
			if(activity != null) {
				MediaControllerCompat.getMediaController(requireActivity()).transportControls.skipToNext()
			}
		}else if(v === mPrevButton) {
			if(activity != null) {
				MediaControllerCompat.getMediaController(requireActivity()).transportControls.skipToPrevious()
			}
		}else if(v === mDurationTextView) {
			mDurationTextView.isActivated = !mDurationTextView.isActivated
			if(mCurrentDuration > 0) {
				if(mDurationTextView.isActivated) {
					mDurationTextView.text = formatTime(mCurrentDuration)
				}else{
					mDurationTextView.text = formatTime(mCurrentPosition - mCurrentDuration)
				}
			}else{
				mDurationTextView.text = formatTime(0)
			}
		}
	}

	/**
	 * Binds every view with !!, so a layout missing one of these ids fails here rather than later
	 * in a callback.
	 */
	override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View {

		mRootView = inflater.inflate(R.layout.f_player, container, false)
		mMiniPlayerLayout = mRootView.findViewById<View>(R.id.audio_miniPlayer)!!
		mFullPlayerLayout = mRootView.findViewById<View>(R.id.audio_fullPlayer)!!

		mCloseButton = mRootView.findViewById<View>(R.id.audio_closeButton)!!
		mCloseButton.setOnClickListener(this)

		mMinimizeButton = mRootView.findViewById<View>(R.id.audio_minimizeButton)!!
		mMinimizeButton.setOnClickListener(this)
		mMaximizeButton = mRootView.findViewById<View>(R.id.audio_maximizeButton)!!
		mMaximizeButton.setOnClickListener(this)

		mTitleTextView = mRootView.findViewById<TextView>(R.id.audio_titleTextView)!!
		mDurationTextView = mRootView.findViewById<TextView>(R.id.audio_durationTextView)!!
		mDurationTextView.setOnClickListener(this)
		mPlaybackProgressBar = mRootView.findViewById<ProgressBar>(R.id.audio_progressBar)!!

		mPlayButton = mRootView.findViewById<ImageButton>(R.id.audio_player_playButton)!!
		mPlayButton.setOnClickListener(this)
		mMiniPlayButton = mRootView.findViewById<ImageButton>(R.id.audio_miniPlayer_playButton)!!
		mMiniPlayButton.setOnClickListener(this)
		mPauseButton = mRootView.findViewById<ImageButton>(R.id.audio_player_pauseButton)!!
		mPauseButton.setOnClickListener(this)
		mMiniPauseButton = mRootView.findViewById<ImageButton>(R.id.audio_miniPlayer_pauseButton)!!
		mMiniPauseButton.setOnClickListener(this)
		mNextButton = mRootView.findViewById<ImageButton>(R.id.audio_player_nextButton)!!
		mNextButton.setOnClickListener(this)
		mPrevButton = mRootView.findViewById<ImageButton>(R.id.audio_player_prevButton)!!
		mPrevButton.setOnClickListener(this)

		mPlayerControl = mRootView.findViewById<View>(R.id.audio_playerControl)!!
		mTimeBar = mPlayerControl.findViewById<CustomTimeBar>(R.id.exo_progress)!!

		mPlaybackSpeedButton = mRootView.findViewById<Button>(R.id.audio_playbackRateButton)!!
		mPlaybackSpeedButton.setOnClickListener(this)

		mBottomLayout = mRootView.findViewById<View>(R.id.audio_fullPlayer_bottomLayout)!!
		mChapterButton = mRootView.findViewById<Button>(R.id.audio_fullPlayer_chaptersButton)!!
		mChapterButton.setOnClickListener(this)
		mEpisodeButton = mRootView.findViewById<Button>(R.id.audio_fullPlayer_episodesButton)!!
		mEpisodeButton.setOnClickListener(this)
		mSubscriptionButton = mRootView.findViewById<Button>(R.id.audio_fullPlayer_subscriptionsButton)!!
		mSubscriptionButton.setOnClickListener(this)

		// Same fonts as the title spans: medium for normal, bold for activated.
		normalTypeface = ResourcesCompat.getFont(requireContext(), R.font.inter_432121_medium)
		activatedTypeface = ResourcesCompat.getFont(requireContext(), R.font.inter_760121_bold)

		mRecyclerView = mRootView.findViewById<RecyclerView>(R.id.audio_fullPlayer_itemsRecyclerView)!!
		// Adapter methods touch the tab buttons, bottom layout and time bar bound above, so they
		// may run only after this method has returned the view.
		mAdapter = AudioItemsAdapter()
		mRecyclerView.adapter = mAdapter

		return mRootView
	}

	/**
	 * Replays the controller's current playback state and then its metadata into the callback,
	 * which would otherwise only see later changes.
	 */
	override fun onMediaControllerCreated(activity:AppCompatActivity?, mediaController:MediaControllerCompat?) {
		mMediaController = mediaController
		if(mMediaController != null) {
			mPlaybackCallback.onPlaybackStateChanged(mMediaController!!.playbackState)
			mPlaybackCallback.onMetadataChanged(mMediaController!!.metadata)
		}
	}

	/**
	 * After this, evAudioPlayerPlaybackChanged no longer refreshes the playback state.
	 */
	override fun onMediaControllerRemoved(activity:AppCompatActivity?) {
		mMediaController = null
	}

	/**
	 * Stops session callbacks while the fragment is not resumed; onResume registers them again.
	 */
	override fun onPause() {
		super.onPause()
		AudioActivityCompat.unregisterMediaCallback(activity, this, mPlaybackCallback)
	}

	/**
	 * Subscribes to bus events and session callbacks, then resets the panel to the mini layout and
	 * reloads the current item's lists.
	 */
	override fun onResume() {
		super.onResume()
		//events
		EV.register("ContentUpdateStarted", this)
		EV.register("ContentUpdateFinished", this)
		EV.register("evAudioPlayerItemChanged", this)
		EV.register("evAudioPlayerError", this)
		EV.register("evAudioPlayerPlaybackChanged", this)
		AudioActivityCompat.registerMediaCallback(requireActivity(), this, mPlaybackCallback)

		showMinimizedPlayer()
		// Without a shared player the label shows the 1x speed entry, or the default when 1 is not
		// in the supported list.
		if(BaseMediaBrowserService.getPlayer() != null) {
			updateSpeedText(BaseMediaBrowserService.getPlayer().playbackRate)
		}else{
			updateSpeedText(1f)
		}

		// Any item that is not a FAZAudioItem leaves the adapter with empty lists, which hides the
		// tab row.
		var item:FAZAudioItem? = null
		val player:AudioPlayer? = BaseMediaBrowserService.getPlayer()
		if(player != null) {
			if(player.currentItem is FAZAudioItem) {
				item = player.currentItem as FAZAudioItem
			}
		}
		mCurrentItem = item
		mAdapter.setCurrentItem(mCurrentItem)

	}
	/**
	 * Handles bus events only while the fragment is added and not being removed; returns true for
	 * the events it consumes and false otherwise.
	 */
	override fun uiEvent(eventName:String?, data:Any?):Boolean {
		if(isAdded && isRemoving == false) {
			// Content update events are accepted but change nothing in the panel.
			if("ContentUpdateStarted" == eventName) {
				return true
			}else if("ContentUpdateFinished" == eventName) {
				return true
			}else if("evAudioPlayerItemChanged" == eventName) {
				var item:FAZAudioItem? = null
				val player:AudioPlayer? = BaseMediaBrowserService.getPlayer()
				if(player != null) {
					if(player.currentItem is FAZAudioItem) {
						item = player.currentItem as FAZAudioItem
					}
				}
				mCurrentItem = item
				mAdapter.setCurrentItem(mCurrentItem)
				return true
			}else if("evAudioPlayerError" == eventName) {
				//show error
				requireActivity().let { activity ->
					val builder:AlertDialog.Builder = AlertDialog.Builder(activity)
					val dialog:AlertDialog = builder.setMessage(R.string.default_audio_stream_error).setNeutralButton(R.string.button_ok, null).create()
					dialog.show()
				}
				return true
			}else if("evAudioPlayerPlaybackChanged" == eventName) {
				if(mMediaController != null) {
					mPlaybackCallback.onPlaybackStateChanged(mMediaController!!.playbackState)
				}
			}
		}
		return false
	}

	/**
	 * Row for one chapter: shows its start time and title, bold while it is the chapter being
	 * played, and seeks to its start on click.
	 */
	inner class FAZAudioChapterItemViewHolder: AudioItemViewHolder{

		private val mTimeTextView:TextView
		private var mChapter:FAZAudioItem.FAZAudioItemChapter? = null

		constructor(itemView: View) : super(itemView) {
			// mRootView here is the holder's inherited item view, so the time label is looked up
			// inside this row.
			mTimeTextView = mRootView.findViewById<TextView>(R.id.audio_item_timeTextView)!!
		}

		override fun onClick(v: View?) {
			if(mChapter != null) {
				// Seeks the session to the chapter start, falling back to 0 if the chapter became
				// null.
				MediaControllerCompat.getMediaController(requireActivity()).transportControls.seekTo(mChapter?.start ?: 0)
			}
		}

		fun setChapter(chapter: FAZAudioItem.FAZAudioItemChapter?, selected: Boolean) {
			mChapter = chapter

			// A null chapter hides and clears both texts and leaves the bold state untouched.
			if(chapter == null) {
				mTimeTextView.visibility = View.GONE
				mTimeTextView.text = null
				mTitleTextView.visibility = View.GONE
				mTitleTextView.text = null
			}else{
				mTimeTextView.text = formatTime(chapter.start)
				mTimeTextView.visibility = View.VISIBLE
				mTitleTextView.text = chapter.title
				mTitleTextView.visibility = View.VISIBLE
				mTitleTextView.isSelected = true
				if(selected) {
					activateButton(mTitleTextView)
					activateButton(mTimeTextView)
				}else{
					deactivateButton(mTitleTextView)
					deactivateButton(mTimeTextView)
				}
			}
		}
	}

	/**
	 * Row for one playlist episode; clicking asks the session to play that episode by its id.
	 */
	inner class FAZAudioEpisodeItemViewHolder:AudioItemViewHolder{

		private var mEpisode:FAZAudioItem.FAZAudioPlaylistItem? = null

		constructor(itemView: View) : super(itemView)

		override fun onClick(v: View?) {
			if(mEpisode != null) {
				// The media id is the episode id as a string.
				MediaControllerCompat.getMediaController(requireActivity()).transportControls.playFromMediaId(String.format(mEpisode?.mEpisodeId.toString()), null)
			}
		}

		fun setEpisode(episode: FAZAudioItem.FAZAudioPlaylistItem?) {
			mEpisode = episode
			if(episode == null) {
				mTitleTextView.visibility = View.GONE
				mTitleTextView.text = null
			} else {
				mTitleTextView.text = episode.title
				mTitleTextView.visibility = View.VISIBLE
				mTitleTextView.isSelected = true
				// The episode whose id equals the current item's itemId is shown bold; with no
				// current item none is.
				if (mCurrentItem != null && episode.mEpisodeId == mCurrentItem?.itemId) {
					activateButton(mTitleTextView)
				}else{
					deactivateButton(mTitleTextView)
				}
			}
		}
	}

	/**
	 * Row for one subscription; clicking opens its url in whatever activity handles ACTION_VIEW.
	 */
	inner class FAZAudioSubsciptionItemViewHolder:AudioItemViewHolder{

		private var mSubscription:FAZAudioItem.FAZAudioItemSubscription? = null

		constructor(itemView: View) : super(itemView)

		override fun onClick(v: View?) {
			// Rows without a url do nothing on click.
			if(mSubscription?.url != null) {
				val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(mSubscription?.url))
				requireActivity().startActivity(urlIntent)
			}
		}

		fun setSubscription(subscription: FAZAudioItem.FAZAudioItemSubscription?) {
			mSubscription = subscription
			if(subscription == null) {
				mTitleTextView.visibility = View.GONE
				mTitleTextView.text = null
			} else {
				mTitleTextView.text = subscription.title
				mTitleTextView.visibility = View.VISIBLE
				mTitleTextView.isSelected = true
			}
		}
	}

	/**
	 * Base of all rows: registers itself as the click listener of the whole row and binds the
	 * title view. Its mTitleTextView and mRootView shadow the fragment's fields inside every
	 * holder.
	 */
	abstract inner class AudioItemViewHolder:RecyclerView.ViewHolder, View.OnClickListener {
		protected val mRootView:View
		protected val mTitleTextView:TextView

		constructor(itemView: View) : super(itemView) {
			mRootView = itemView
			itemView.setOnClickListener(this)
			mTitleTextView = itemView.findViewById<TextView>(R.id.audio_item_titleTextView)!!
		}
	}

	/**
	 * Which list the adapter shows; the same value picks the row layout and the holder class.
	 */
	enum class AudioItemsAdapterType {
		Chapters,
		Episodes,
		Subscriptions
	}

	/**
	 * Holds the current item's three lists but shows only the one selected by mType, switching
	 * away from an empty list when possible.
	 */
	inner class AudioItemsAdapter:RecyclerView.Adapter<AudioItemViewHolder>(){

		/**
		 * Public because updatePosition in the fragment reads chapter starts to decide prev/next.
		 */
		val mChapters:ArrayList<FAZAudioItem.FAZAudioItemChapter> = ArrayList()
		private val mEpisodes:ArrayList<FAZAudioItem.FAZAudioPlaylistItem> = ArrayList()
		private val mSubscriptions:ArrayList<FAZAudioItem.FAZAudioItemSubscription> = ArrayList()
		var mType:AudioItemsAdapterType = AudioItemsAdapterType.Chapters

		init {
			// With stable ids, getItemId must be unique within the shown list: chapter start,
			// episode id or url hash.
			setHasStableIds(true)
		}

		/**
		 * If the selected list is empty, moves to another non-empty one, checking Chapters, then
		 * Episodes, then Subscriptions: an empty Chapters tab with 3 episodes switches to
		 * Episodes. With all lists empty the type stays.
		 */
		private fun updatePossibleType() {
			if(mType == AudioItemsAdapterType.Chapters) {
				if(mChapters.size == 0 && mEpisodes.size > 0) {
					mType = AudioItemsAdapterType.Episodes
				}else if(mChapters.size == 0 && mSubscriptions.size > 0) {
					mType = AudioItemsAdapterType.Subscriptions
				}
			}else if(mType == AudioItemsAdapterType.Episodes) {
				if(mEpisodes.size == 0 && mChapters.size > 0) {
					mType = AudioItemsAdapterType.Chapters
				}else if(mEpisodes.size == 0 && mSubscriptions.size > 0) {
					mType = AudioItemsAdapterType.Subscriptions
				}
			}else if(mType == AudioItemsAdapterType.Subscriptions) {
				if(mSubscriptions.size == 0 && mChapters.size > 0) {
					mType = AudioItemsAdapterType.Chapters
				}else if(mSubscriptions.size == 0 && mEpisodes.size > 0) {
					mType = AudioItemsAdapterType.Episodes
				}
			}

			// Each tab button is shown only when its list has entries.
			if(mChapters.size > 0) {
				mChapterButton.visibility = View.VISIBLE
			}else{
				mChapterButton.visibility = View.GONE
			}
			if(mEpisodes.size > 0) {
				mEpisodeButton.visibility = View.VISIBLE
			}else{
				mEpisodeButton.visibility = View.GONE
			}
			if(mSubscriptions.size > 0) {
				mSubscriptionButton.visibility = View.VISIBLE
			}else{
				mSubscriptionButton.visibility = View.GONE
			}
			// The whole tab and list area is hidden when all three lists are empty.
			if(mSubscriptions.size == 0 && mEpisodes.size == 0 && mChapters.size == 0) {
				mBottomLayout.visibility = View.GONE
			}else{
				mBottomLayout.visibility = View.VISIBLE
			}
			updateType()
		}

		/**
		 * Makes exactly the tab for mType bold and the other two normal.
		 */
		private fun updateType() {
			when (mType) {
				AudioItemsAdapterType.Chapters -> {
					activateButton(mChapterButton)
					deactivateButton(mEpisodeButton)
					deactivateButton(mSubscriptionButton)
				}
				AudioItemsAdapterType.Episodes -> {
					deactivateButton(mChapterButton)
					activateButton(mEpisodeButton)
					deactivateButton(mSubscriptionButton)
				}
				AudioItemsAdapterType.Subscriptions -> {
					deactivateButton(mChapterButton)
					deactivateButton(mEpisodeButton)
					activateButton(mSubscriptionButton)
				}
			}
		}

		override fun getItemCount(): Int {
			return when (mType) {
				AudioItemsAdapterType.Chapters -> mChapters.size
				AudioItemsAdapterType.Episodes -> mEpisodes.size
				AudioItemsAdapterType.Subscriptions -> mSubscriptions.size
			}
		}

		/**
		 * Out-of-range positions return -1.
		 */
		override fun getItemId(position: Int): Long {
			when (mType) {
				AudioItemsAdapterType.Chapters -> {
					return if(position >= 0 && position < mChapters.size) {
						mChapters[position].start
					}else{
						-1
					}
				}
				AudioItemsAdapterType.Episodes -> {
					return if(position >= 0 && position < mEpisodes.size) {
						mEpisodes[position].mEpisodeId.toLong()
					}else{
						-1
					}
				}
				AudioItemsAdapterType.Subscriptions -> {
					return if(position >= 0 && position < mSubscriptions.size) {
						// Subscriptions are keyed by the hash of their url, so two entries with
						// the same url get the same id.
						mSubscriptions[position].url.hashCode().toLong()
					}else{
						-1
					}
				}
			}
		}

		/**
		 * The view type is the row layout's resource id, which onCreateViewHolder inflates
		 * directly.
		 */
		override fun getItemViewType(position: Int): Int {
			return when (mType) {
				AudioItemsAdapterType.Chapters -> R.layout.f_player_item_chapter
				AudioItemsAdapterType.Episodes -> R.layout.f_player_item_episode
				AudioItemsAdapterType.Subscriptions -> R.layout.f_player_item_subscription
			}
		}

		/**
		 * Replaces all lists with the item's chapters, playlist and subscriptions, pushes chapter
		 * starts to the time bar, then picks a usable tab before redrawing.
		 */
		fun setCurrentItem(item:PlayableItem?) {
			mChapters.clear()
			mEpisodes.clear()
			mSubscriptions.clear()

			if(item is FAZAudioItem) {
				mChapters.addAll(item.chapters)
				mEpisodes.addAll(item.playlist)
				mSubscriptions.addAll(item.getSubscriptions())
			}

			// Chapter starts become marks on the time bar; null clears them when there are no
			// chapters.
			val show = mChapters.isNotEmpty()
			if(show) {
				val times = LongArray(mChapters.size)
				var i = 0
				for(chapter in mChapters) {
					times[i] = chapter.start
					i++
				}
				mTimeBar.setChaptersTimesMs(times)
			}else{
				mTimeBar.setChaptersTimesMs(null)
			}

			updatePossibleType()
			notifyDataSetChanged()
		}

		/**
		 * Switches only to a non-empty list; an empty target keeps the current type, but the tab
		 * buttons and list are still redrawn.
		 */
		fun setType(type:AudioItemsAdapterType) {
			when (type) {
				AudioItemsAdapterType.Chapters -> {
					if(mChapters.size > 0) {
						mType = type
					}
				}
				AudioItemsAdapterType.Episodes -> {
					if(mEpisodes.size > 0) {
						mType = type
					}
				}
				AudioItemsAdapterType.Subscriptions -> {
					if(mSubscriptions.size > 0) {
						mType = type
					}
				}
			}

			updateType()
			notifyDataSetChanged()
		}

		/**
		 * Only chapter rows depend on the position, so other lists are not redrawn on each
		 * playback update.
		 */
		fun updatePosition() {
			if(mType == AudioItemsAdapterType.Chapters) {
				notifyDataSetChanged()
			}
		}

		/**
		 * Binds the row for mType; a holder of another kind, left from before a type switch, is
		 * skipped without binding.
		 */
		override fun onBindViewHolder(holder: AudioItemViewHolder, position: Int) {
			when (mType) {
				AudioItemsAdapterType.Chapters -> {
					if(holder !is FAZAudioChapterItemViewHolder) return
					if(position >= 0 && position < mChapters.size) {
						val chapter:FAZAudioItem.FAZAudioItemChapter = mChapters[position]
						val nextChapter:FAZAudioItem.FAZAudioItemChapter? = if(position+1 < mChapters.size) mChapters[position+1] else null

						// active only while the current position lies inside this chapter
						var active = true
						// Active means the position lies in this chapter: starts 0 and 60000 with
						// position 70000 make row 1 active and row 0 inactive, and a negative
						// position makes no row active.
						if(mCurrentPosition < 0 || chapter.start > mCurrentPosition ||  (nextChapter != null && nextChapter.start <= mCurrentPosition)) {
							active = false
						}

						holder.setChapter(mChapters[position], active)

					}else{
						holder.setChapter(null, false)
					}
				}
				AudioItemsAdapterType.Episodes -> {
					if(holder !is FAZAudioEpisodeItemViewHolder) return
					if (position >= 0 && position < mEpisodes.size) {
						holder.setEpisode(mEpisodes[position])
					}else{
						holder.setEpisode(null)
					}
				}
				AudioItemsAdapterType.Subscriptions -> {
					if(holder !is FAZAudioSubsciptionItemViewHolder) return
					if (position >= 0 && position < mSubscriptions.size) {
						holder.setSubscription(mSubscriptions[position])
					}else{
						holder.setSubscription(null)
					}
				}
			}
		}

		/**
		 * Picks the holder class from mType rather than viewType; the two stay consistent because
		 * getItemViewType derives the layout from the same mType.
		 */
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioItemViewHolder {
			val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
			return when (mType) {
				AudioItemsAdapterType.Chapters -> FAZAudioChapterItemViewHolder(view)
				AudioItemsAdapterType.Episodes -> FAZAudioEpisodeItemViewHolder(view)
				AudioItemsAdapterType.Subscriptions -> FAZAudioSubsciptionItemViewHolder(view)
			}
		}
	}
}

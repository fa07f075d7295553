/*
 * Attaches media playback handling to activities through static lifecycle hooks. Each activity
 * gets an ActivityMediaHelper, kept in a weak map, which connects a MediaBrowserCompat to the
 * given BaseMediaBrowserService and discovers remote playback routes. The hooks must follow the
 * activity lifecycle: onCreateAudioActivity builds the browser and router, onStartAudioActivity
 * connects and starts discovery, onStopAudioActivity undoes both, and onDestroyAudioActivity drops
 * the helper. On connection a MediaControllerCompat is created and stored on the activity,
 * registered callbacks are attached to it and listeners are told; other code can add or remove
 * callbacks at any time.
 */
package com.obnomex.audio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.RemotePlaybackClient;

import com.obnomex.audio.media.BaseMediaBrowserService;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class AudioActivityCompat {
  public static final String TAG = "AudioActivityCompat";

  /**
   * Weak keys let an activity be collected even if onDestroyAudioActivity is never called.
   */
  private static WeakHashMap<AppCompatActivity, ActivityMediaHelper> mActivitiesMap = new WeakHashMap<>();

  /**
   * Creates a helper on first use, so a hook called before onCreateAudioActivity gets a helper
   * with no browser or router yet.
   */
  private static ActivityMediaHelper getActivityCallback(AppCompatActivity activity) {
    ActivityMediaHelper helper = mActivitiesMap.get(activity);
    if(helper == null) {
      helper = new ActivityMediaHelper(activity);
      mActivitiesMap.put(activity, helper);
    }
    return helper;
  }

  /**
   * Sets up the media browser and media router for the activity.
   * @param activity
   * @param savedInstanceState
   */
  public static void onCreateAudioActivity(AppCompatActivity activity, Bundle savedInstanceState,
                                           Class<? extends BaseMediaBrowserService> mediaBrowserServiceClass) {
    onCreateAudioActivity(activity, savedInstanceState, mediaBrowserServiceClass, null, null);
  }

  public static void onCreateAudioActivity(AppCompatActivity activity, Bundle savedInstanceState,
                                           Class<? extends BaseMediaBrowserService> mediaBrowserServiceClass,
                                           AudioActivityCompat.AudioActivityCompatListener listener,
                                           MediaControllerCompat.Callback callback) {
    getActivityCallback(activity).initialize(mediaBrowserServiceClass, listener, callback);

  }

  public static void onDestroyAudioActivity(AppCompatActivity activity) {
    mActivitiesMap.remove(activity);
  }

  /**
   * Routes the hardware volume keys to the music stream while this activity is shown.
   */
  public static void onResumeAudioActivity(AppCompatActivity activity) {
    getActivityCallback(activity).setVolumeControl();
  }

  /**
   * Connects the media browser and starts route discovery.
   * @param activity
   */
  public static void onStartAudioActivity(AppCompatActivity activity) {
    getActivityCallback(activity).onStart();
  }

  /**
   * Unregisters the media callbacks and disconnects the media browser.
   * @param activity
   */
  public static void onStopAudioActivity(AppCompatActivity activity) {
    getActivityCallback(activity).onStop();
  }

  /**
   * Adds a listener and a media controller callback to an activity set up via onCreateAudioActivity.
   * The callback is registered at once if the {@link MediaControllerCompat} already exists.
   *
   * @param activity
   */
  public static void registerMediaCallback(FragmentActivity activity, AudioActivityCompatListener listener,
                                            MediaControllerCompat.Callback callback) {
    // Looks up only, unlike the lifecycle hooks, so for an activity without a helper the call does
    // nothing.
    ActivityMediaHelper helper = mActivitiesMap.get(activity);
    if(helper != null) helper.addMediaCallback(listener, callback);
  }

  public static void unregisterMediaCallback(FragmentActivity activity, AudioActivityCompatListener listener,
                                            MediaControllerCompat.Callback callback) {
    ActivityMediaHelper helper = mActivitiesMap.get(activity);
    if(helper != null) helper.removeMediaCallback(listener, callback);
  }

  /**
   * Told when a controller exists for the activity and when the browser connection is suspended.
   */
  public interface AudioActivityCompatListener {
    void onMediaControllerCreated(AppCompatActivity activity,
                                  MediaControllerCompat mediaController);
    void onMediaControllerRemoved(AppCompatActivity activity);

  }

  /**
   * Holds the browser, controller and route state of one activity. Its synchronized methods and
   * the synchronized blocks in connectionCallback share the helper's lock, so the callback and
   * listener sets are not changed while being iterated.
   */
  private static final class ActivityMediaHelper {

    private MediaBrowserCompat mediaBrowser;
    /**
     * Set by onConnected and cleared by onStop; while it is non-null, newly added callbacks are
     * registered on it at once.
     */
    private MediaControllerCompat mediaController = null;

    private MediaRouter mediaRouter;
    private MediaRouteSelector routeSelector;
    private MediaRouter.RouteInfo selectedRoute;
    private RemotePlaybackClient remotePlaybackClient;

    /**
     * Used as a weak set of callbacks, like listeners: an activity's own callback must not keep
     * the activity's entry alive.
     */
    private WeakHashMap<MediaControllerCompat.Callback, Void> callbacks = new WeakHashMap<>();
    /**
     * Weak-keyed set of listeners, used the same way as callbacks.
     */
    private WeakHashMap<AudioActivityCompatListener, Void> listeners = new WeakHashMap<>();

    /**
     * Weak so the helper, held in a static map, does not keep the activity alive.
     */
    private WeakReference<AppCompatActivity> activity = null;

    public ActivityMediaHelper(AppCompatActivity activity) {
      super();
      this.activity = new WeakReference<>(activity);
    }

    /**
     * Must run before onStart and onStop, which use mediaBrowser and mediaRouter without null
     * checks. connectionCallback and routeCallback are field initialisers, so they already exist
     * here. A second call replaces the browser and selector but keeps the earlier callbacks and
     * listeners.
     */
    protected final synchronized void initialize(Class mediaBrowserServiceClass,
                                                 AudioActivityCompatListener listener,
                                                 MediaControllerCompat.Callback callback) {
      if (callback != null) {
        callbacks.put(callback, null);
      }
      if (listener != null) {
        listeners.put(listener, null);
      }
      AppCompatActivity activity = this.activity.get();
      // must occur before MediaBrowserCompat.connect() is called
      mediaBrowser = new MediaBrowserCompat(activity.getApplicationContext(),
              new ComponentName(activity, mediaBrowserServiceClass),
              connectionCallback,
              null); // optional Bundle

      // Shared router instance; routeSelector limits discovery to routes that support remote
      // playback.
      mediaRouter = MediaRouter.getInstance(activity.getApplicationContext());
      routeSelector = new MediaRouteSelector.Builder()
              // These are the system supported media route categories.
              .addControlCategory(
                      MediaControlIntent.CATEGORY_REMOTE_PLAYBACK
              ).build();

    }

    protected final void setVolumeControl() {
      ((Activity) activity.get()).setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public final synchronized void onStart() {
      try {
        // Avoids a second connect on a connected browser; errors from connect are ignored so route
        // discovery below still starts.
        if (!mediaBrowser.isConnected()) {
          mediaBrowser.connect();
        }
      } catch (Throwable t) {
        //handle null obj
      }
      // The request-discovery flag makes the router actively scan for routes while the activity is
      // started.
      mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    public final synchronized void onStop() {
      if (mediaController != null) {
        // Detaches each callback from the controller being dropped; they stay in the set and are
        // attached again on the next onConnected.
        for (MediaControllerCompat.Callback c : callbacks.keySet()) {
          mediaController.unregisterCallback(c);
        }
      }
      // Cleared so addMediaCallback does not register on the controller of an ended connection.
      this.mediaController = null;
      try {
        mediaBrowser.disconnect();
        mediaRouter.removeCallback(routeCallback);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    private final MediaBrowserCompat.ConnectionCallback connectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {

              @Override
              public final void onConnected() {
                try {
                  // Get the mediaBrowser media session token
                  // capable of remote controlling the media browser.
                  MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
                  // setMediaController below stores the controller on the activity so other code
                  // can fetch it from there.
                  AppCompatActivity activity = ActivityMediaHelper.this.activity.get();

                  // Create a MediaControllerCompat
                  mediaController = new MediaControllerCompat(activity, token);
                  // Save the controller
                  MediaControllerCompat.setMediaController(activity, mediaController);
                  // Registration and notification run under the helper's lock so they see a stable
                  // set of callbacks and listeners.
                  synchronized (ActivityMediaHelper.this) {
                    for (MediaControllerCompat.Callback c : callbacks.keySet()) {
                      mediaController.registerCallback(c);
                    }
                    for (AudioActivityCompatListener l : listeners.keySet()) {
                      if (l != null) {
                        l.onMediaControllerCreated(activity, mediaController);
                      }
                    }
                  }
                } catch (Throwable t) {
                  // Any failure while building the controller or notifying listeners ends the
                  // connection instead of leaving it half set up.
                  mediaBrowser.disconnect();
                }
              }

              @Override
              public final void onConnectionSuspended() {
                AppCompatActivity activity = ActivityMediaHelper.this.activity.get();
                // Nothing to clear once the activity has been collected.
                if (activity == null) return;
                // Removes the stored controller from the activity; the mediaController field
                // itself stays set until onStop.
                MediaControllerCompat.setMediaController(activity, null);
                synchronized (ActivityMediaHelper.this) {
                  for (AudioActivityCompatListener l : listeners.keySet()) {
                    if (l != null) {
                      l.onMediaControllerRemoved(activity);
                    }
                  }
                }
              }

              @Override
              public final void onConnectionFailed() {
                // The Service has refused our connection
              }
            };

    private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
      @Override
      public final void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        Log.d(TAG, "onRouteSelected: route=" + route);
        AppCompatActivity activity = ActivityMediaHelper.this.activity.get();
        // Only remote playback routes get a RemotePlaybackClient; other selections leave
        // selectedRoute and the client unchanged.
        if (activity != null && route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
          selectedRoute = route;

          // Create a new client to talk to the player.
          remotePlaybackClient = new RemotePlaybackClient(activity.getApplicationContext(),
                  selectedRoute);
        }
      }

      @Override
      public final void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
        Log.d(TAG, "onRouteUnselected: route=" + route);
        if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
          // Changing back to local playback.
          if (selectedRoute != null && remotePlaybackClient != null) {
            // Releases the client of the route being left, so playback falls back to local.
            remotePlaybackClient.release();
            remotePlaybackClient = null;
          }
          selectedRoute = route;
        }
      }
    };

    public final synchronized void addMediaCallback(AudioActivityCompatListener listener,
                                                    MediaControllerCompat.Callback callback) {
      // Duplicate adds of the same listener or callback are ignored.
      if (listener != null && !listeners.keySet().contains(listener)) {
        listeners.put(listener, null);
      }
      if (callback != null && !callbacks.containsKey(callback)) {
        callbacks.put(callback, null);
        // Late registration while connected: the callback is attached at once and the listener, if
        // given, receives the existing controller. A listener added with a null or already known
        // callback is only stored and hears of a controller at the next connection.
        if (mediaController != null) {
          mediaController.registerCallback(callback);
          if (listener != null) {
            listener.onMediaControllerCreated(activity.get(), mediaController);
          }
        }
      }

    }

    public final synchronized void removeMediaCallback(AudioActivityCompatListener listener,
                                                MediaControllerCompat.Callback callback) {
      if (listener != null) {
        listeners.remove(listener);
      }
      if (callback != null) {
        callbacks.remove(callback);
        // Also detached from a live controller so it stops receiving updates right away.
        if (mediaController != null) {
          mediaController.unregisterCallback(callback);
        }
      }

    }

  }
}

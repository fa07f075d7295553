/*
 * Hosts the full-screen player. It inflates a container layout, adds the fragment from
 * createFullPlayerFragment under the tag "fullPlayer", and forwards each lifecycle step (create,
 * start, resume, stop and destroy) to AudioActivityCompat, together with the media browser service
 * class a subclass supplies.
 */
package com.obnomex.audio.gui;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.audio.media.BaseMediaBrowserService;

public abstract class FullPlayerActivity extends AppCompatActivity {

    protected abstract Class<? extends BaseMediaBrowserService> getBrowserServiceClass();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p4p_audio_activity_full_player);
        Fragment fullPlayerFragment = createFullPlayerFragment();

        // A null fragment from an override finishes the activity, although the audio setup below
        // still runs for this call.
        if (fullPlayerFragment == null)
        {
            finish();
        }

        AudioActivityCompat.onCreateAudioActivity(this,
                savedInstanceState,
                getBrowserServiceClass(),
                null,
                null);

        // The tag check avoids adding a second copy after recreation, when the fragment manager
        // has already restored the earlier fragment.
        if (fullPlayerFragment != null && getSupportFragmentManager().findFragmentByTag("fullPlayer") == null)
        {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.p4p_audio_fullPlayerContainer, fullPlayerFragment, "fullPlayer")
                    .commit();
        }
    }

    /**
     * Subclasses may override this to supply a different player fragment, or null to close the
     * screen.
     */
    protected Fragment createFullPlayerFragment()
    {
        return new FullPlayerFragment();
    }

    @Override
    protected void onDestroy() {
        // The audio teardown runs before super.onDestroy, while the activity is still intact.
        AudioActivityCompat.onDestroyAudioActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AudioActivityCompat.onResumeAudioActivity(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        AudioActivityCompat.onStartAudioActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioActivityCompat.onStopAudioActivity(this);
    }
}

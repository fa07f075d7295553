/*
 * Quick Settings tile that shows and toggles an on/off state, using the app's accessibility
 * service as the channel for commands. While listening, it registers a receiver for the state
 * broadcast and sends a "check" announcement to ask for the current state. It also redraws every
 * 500 ms. A click sends a "switchOn,<new value>,tile" announcement and flips the local flag, or
 * opens the welcome screen if the accessibility service is off. Stopping listening, removing the
 * tile and destroying the service all cancel the redraw loop and unregister the receiver.
 */
package nu.taltatia.bar.tile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import appsupport.PermissionHelper;

import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.WelcomeActivity;

public class MyTileService extends TileService {
    private final Handler handler = new Handler();
    /**
     * Local copy of the state, starting as off; each broadcast and each click overwrites it.
     */
    private boolean isOn = false;
    /**
     * Keeps registerReceiver and unregisterReceiver from running twice in a row.
     */
    private boolean receiverRegistered = false;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTile();
            // Reposts itself, so the loop runs until removeCallbacks cancels it.
            handler.postDelayed(this,  500);
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A broadcast without the extra counts as on.
                isOn = intent.getBooleanExtra("isOn", true);
                refreshTile();
            }
        }
    };

    private boolean isTileOn() {
        return isOn;
    }

    private void registerStateReceiver() {
        if (!receiverRegistered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the receiver is registered as not exported, so broadcasts from other
                // apps do not reach it.
                registerReceiver(stateReceiver, new IntentFilter("nu.taltatia.one.is.on"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(stateReceiver, new IntentFilter("nu.taltatia.one.is.on"));
            }
            receiverRegistered = true;
        }
    }

    private void unregisterStateReceiver() {
        if (receiverRegistered) {
            try {
                unregisterReceiver(stateReceiver);
            } catch (Exception ignored) {}
            receiverRegistered = false;
        }
    }

    // Commands are passed to the accessibility service as announcement events.
    private void announce(String msg) {
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // When accessibility is disabled the event is dropped silently, so no command goes out.
        if (am != null && am.isEnabled()) {
                AccessibilityEvent event = AccessibilityEvent.obtain();
                event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                event.setContentDescription(msg);
                event.setClassName(getClass().getName());
                event.setPackageName(getPackageName());
                am.sendAccessibilityEvent(event);
        }
    }

    private void refreshTile() {
        // With no tile available the refresh is skipped; the next timer tick tries again.
        Tile tile = getQsTile();
        if (tile == null) return;

        boolean desired = isTileOn();
        // The tile is only updated when its state differs from isOn; for example, isOn true with
        // an ACTIVE tile returns at once. An UNAVAILABLE tile is always redrawn.
        if (desired && tile.getState() == Tile.STATE_ACTIVE) {
            return;
        }
        if (!desired && tile.getState() == Tile.STATE_INACTIVE) {
            return;
        }

        if (desired) {
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_circle_on));
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_circle_off));
            tile.setState(Tile.STATE_INACTIVE);
        }
        tile.updateTile();
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStartListening() {
        // Clearing before registering means a repeated onStartListening cannot stack two loops or
        // two registrations.
        handler.removeCallbacks(refreshRunnable);
        unregisterStateReceiver();
        registerStateReceiver();
        // The reply comes back through stateReceiver, which updates isOn and the tile.
        announce("check");

        refreshTile();
        super.onStartListening();
        handler.postDelayed(refreshRunnable, 500);
    }

    @Override
    public void onStopListening() {
        handler.removeCallbacks(refreshRunnable);
        unregisterStateReceiver();
    }

    @Override
    public void onClick() {

        if (!PermissionHelper.isAccessibilityServiceEnabled(this, getPackageName())) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Closing the shade by broadcast is only tried below Android 12, and any exception it
            // throws is ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                try {
                    sendBroadcast(closeIntent);
                } catch (Exception ignored) {}
            }
            return;
        }

        // The announcement carries the new value, so a tile that is on sends
        // "switchOn,false,tile". isOn changes at once, before any broadcast confirms it.
        if (isTileOn()) {
            announce("switchOn,false,tile");
            isOn = false;
        } else {
            announce("switchOn,true,tile");
            isOn = true;
        }

        refreshTile();
        super.onClick();

    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        handler.removeCallbacks(refreshRunnable);
        unregisterStateReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(refreshRunnable);
        unregisterStateReceiver();
    }
}

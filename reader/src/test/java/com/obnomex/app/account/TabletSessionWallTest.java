/*
 * Runs SessionWallTest's login and download flow on a large landscape screen, where the session
 * wall is the tablet fragment. The test opens the wall's list of all sessions, marks the first one
 * and ends the selection, expecting the confirmation dialog and a DELETE request for a session. It
 * does not extend WithContentServer, so its class setup and teardown delegate to
 * SessionWallTest's, which serves the account with two sessions at the limit.
 */
package com.obnomex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.multisession.view.TabletSessionWallFragment;

import host.AppStart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.contentserver.ContentServer;

/** The session wall on a tablet (SessionWallTest's subscriber past the limit): the sessions marked in its list end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-land")
public class TabletSessionWallTest {

    @BeforeClass
    public static void startContentServer() throws Exception {
        SessionWallTest.startContentServer();
    }

    @AfterClass
    public static void stopContentServer() {
        // The server is stopped through SessionWallTest's class, which is the one that started it.
        SessionWallTest.stopContentServer();
    }

    @Test
    public void tabletWallEndsTheSessionsMarkedInItsList() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        // showWall logs in, starts the download and returns once the "sessionWall" fragment
        // exists.
        SessionWallTest.showWall(activity);
        DialogFragment wall = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sessionWall");
        assertTrue(wall instanceof TabletSessionWallFragment);
        View w = wall.getView();
        assertEquals(3, ((RecyclerView) w.findViewById(R.id.offers_list)).getAdapter().getItemCount());
        // The list of all sessions stays hidden until its button is clicked.
        w.findViewById(R.id.all_sessions_button).performClick();
        AppStart.runLooper(1);
        assertEquals(View.VISIBLE, w.findViewById(R.id.all_sessions_list_container).getVisibility());
        RecyclerView sessions = w.findViewById(R.id.active_sessions_list);
        // Both sessions of the account in the served data are listed.
        assertEquals(2, sessions.getAdapter().getItemCount());
        // Clicking a row marks its session; the delete button then ends the marked ones.
        sessions.getChildAt(0).performClick();
        AppStart.runLooper(1);
        w.findViewById(R.id.delete_selection).performClick();
        assertTrue("confirmation", AppStart.waitFor(10, () -> activity.getSupportFragmentManager().findFragmentByTag("confirmation") != null));
        // Only the path prefix is matched, since the ended session depends on which row comes
        // first.
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("DELETE /account/multisession/session/")));
    }
}

package com.obnomex.app.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.obnomex.app.MainActivity;
import com.obnomex.app.MissingIssueDownloadPopup;
import com.obnomex.app.R;
import com.obnomex.app.policies.FAZNetworkPolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;

import host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The missing-issue popup: a deeplink to an issue that is still downloading (it waits for wifi: downloads over the
 * mobile network are switched off) shows the popup with its progress; cancel stops the download. With mobile
 * downloads allowed the deeplink downloads the issue and opens it at the article asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingIssueDownloadTest extends FreeModeData {

    @Test
    public void popupShowsProgressCancelsAndTheDeeplinkOpensTheArticleOnceIn() throws Exception {
        FAZNetworkPolicy network = (FAZNetworkPolicy) App.get().getNetworkPolicy();
        network.setSettingMobileNetwork(false);
        MainActivity kiosk = (MainActivity) AppStart.launchReturningUser();
        kiosk.findViewById(R.id.kiosk_faz).findViewById(R.id.issue_btn_download).performClick();
        Issue issue = App.get().getState().getPdfPlaces().findDocumentById(1003);
        assertEquals(IssueDir.DOWNLOADING, issue.getDir().getStatus());

        Intent deeplink = new Intent(Intent.ACTION_VIEW, Uri.parse("obnomex://open/issue/1003/article/a1"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = (MainActivity) AppStart.launch(deeplink);
        Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("modal");
        assertTrue(popup instanceof MissingIssueDownloadPopup);
        assertEquals(View.VISIBLE, popup.getView().findViewById(R.id.downloadProgressBar).getVisibility());
        assertEquals(IssueDir.DOWNLOADING, issue.getDir().getStatus());
        popup.getView().findViewById(R.id.cancelDownloadBtn).performClick();
        AppStart.runLooper(1);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("modal"));
        assertEquals(IssueDir.PARTIAL, issue.getDir().getStatus());

        network.setSettingMobileNetwork(true);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // the reader it opens is not started here (the system would start it)
        org.robolectric.Robolectric.buildActivity(MainActivity.class, deeplink).setup().visible();
        assertTrue(AppStart.waitFor(20, () -> issue.getDir().getStatus() == IssueDir.READY));
        AppStart.runLooper(1);
        boolean articleOpened = false;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            articleOpened |= "a1".equals(i.getStringExtra("articleId"));
        assertTrue("issue opened at the article", articleOpened);
    }
}

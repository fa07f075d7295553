package com.obnomex.app.tmgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.p4p.cloud.CloudFile;
import com.obnomex.p4p.cloud.CloudManager;

import host.AppStart;
import host.WithContentServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import stubs.contentserver.ContentServer;

/**
 * A page cut-out another install of the app id keeps in the cloud store's files: the fresh install reads the file
 * index of its content folder, downloads the file and lists the cut-out in the "Merkzettel" tab; once the other
 * install deletes the file, the tab's next sync drops it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFileBookmarkTest extends WithContentServer {

    /** The app id the registry gives the first new device. */
    private static final String APP_ID = "500001";
    private static final String NAME = "cut-1003-0-1765800000000-0.png";

    @Test
    public void anotherInstallsCutOutComesAndGoes() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        JSONObject cut = new JSONObject().put("cbType", "cut_out").put("cbPdfId", 1003).put("cbPdfGroupId", 1)
                .put("cbRawPageNo", 1).put("cbTimestamp", 1765800000000L).put("cbReleaseDate", 1765800000000L)
                .put("cbPlatform", "android");
        assertTrue(pitc("add", "name=" + NAME + "&modified=1765800000000&metadata=" + URLEncoder.encode(cut.toString(), "UTF-8")
                + "&data=" + URLEncoder.encode(Base64.getEncoder().encodeToString(png.toByteArray()), "UTF-8")).contains("OK"));

        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        assertTrue(AppStart.waitFor(15, () -> CloudManager.isInitialized() && CloudManager.get().getFileByName(NAME) != null
                && CloudManager.get().getFileByName(NAME).getFile().length() == png.size()));
        CloudFile file = CloudManager.get().getFileByName(NAME);
        String folder = "/pitc/content/" + CloudManager.get().getFileIndexUrl().replaceAll(".*/content/([0-9a-f]+)/index.json", "$1");
        assertTrue(ContentServer.requests().contains("GET " + folder + "/index.json"));
        assertTrue(ContentServer.requests().contains("GET " + folder + "/" + NAME));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(file.getFile().toPath()));

        activity.findViewById(R.id.navMerkzettel).performClick();
        View root = activity.getWindow().getDecorView();
        assertTrue(AppStart.waitFor(15, () -> SearchTabTest.rowWithText(root, "Seite 1") != null));
        View row = SearchTabTest.rowWithText(root, "Seite 1");
        assertEquals(View.VISIBLE, row.findViewById(R.id.tmgs_item_image).getVisibility());

        // the other install deletes it; the tab's next sync drops it
        assertTrue(pitc("del", "name=" + NAME).contains("OK"));
        activity.findViewById(R.id.navKiosk).performClick();
        AppStart.runLooper(1);
        activity.findViewById(R.id.navMerkzettel).performClick();
        assertTrue(AppStart.waitFor(15, () -> CloudManager.get().getFileByName(NAME) == null));
        AppStart.runLooper(1);
        assertNull(SearchTabTest.rowWithText(root, "Seite 1"));
    }

    /** Posts the form to the cloud store's address for the app id, as another install does; returns the answer. */
    private static String pitc(String op, String form) throws Exception {
        return AppStart.postToContentServer("/pitc/" + op + "?appId=" + APP_ID, form);
    }
}

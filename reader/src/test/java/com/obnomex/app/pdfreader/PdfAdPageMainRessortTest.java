package com.obnomex.app.pdfreader;

import static org.junit.Assert.assertEquals;

import host.AppStart;
import host.DataCopy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Ad pages of a ressort named by its articles' main ressort only: the newest F.A.Z.'s page 3 articles carry
 * "mainCategory": "Wirtschaft" and no category, so the page's ad ("Wirtschaft" in FAZ-PageAds-phone.json) is found
 * through the main ressort and the reader's pager holds it after page 3.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class PdfAdPageMainRessortTest extends OpenIssue {

    /** Shadows OpenIssue's: the free mode's data copy with 1003.zip's page 3 articles given a main ressort only. */
    @BeforeClass
    public static void startServerInFreeMode() throws Exception {
        Path dir = DataCopy.freeMode();
        Path zip = dir.resolve("company/7/pdfplace/1/files/1003/1003.zip");
        Files.write(zip, edited(Files.readAllBytes(zip), "media.zip", media -> edited(media, "media.json",
                json -> new String(json, StandardCharsets.UTF_8).replace("\"category\": \"Wirtschaft\"",
                        "\"mainCategory\": \"Wirtschaft\"").getBytes(StandardCharsets.UTF_8))));
        System.setProperty("contentserver.data", dir.toString());
        AppStart.startContentServer();
    }

    @Test
    public void anAdPageFollowsItsMainRessortsFirstPage() throws Exception {
        assertEquals("/epaper/faz/wirtschaft-phone", PdfAdPageTest.adPageAfterPage3().mAdvert.getAdUnitId());
    }

    private interface Edit {
        byte[] apply(byte[] content) throws IOException;
    }

    /** The zip with its entry name's content passed through edit. */
    private static byte[] edited(byte[] zip, String name, Edit edit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)); ZipOutputStream z = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] content = in.readAllBytes();
                z.putNextEntry(new ZipEntry(e.getName()));
                z.write(e.getName().equals(name) ? edit.apply(content) : content);
            }
        }
        return out.toByteArray();
    }
}

package com.obnomex.app.issues;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import host.AppStart;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The content server on a data folder of the tests' own: a copy of the sample data whose app data sets the app's
 * free-mode parameter ("aboFallback": every issue may be read), so that issues can be downloaded (the base of the
 * free-mode tests here and in tmgs).
 */
public abstract class FreeModeData {

    static File dir;

    @BeforeClass
    public static void startServer() throws Exception {
        dir = host.DataCopy.freeMode().toFile();
        System.setProperty("contentserver.data", dir.getPath());
        AppStart.startContentServer();
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
    }

    /** Changes the data folder's file (the server answers from it at once). */
    static void replace(String file, String from, String to) throws IOException {
        Path p = dir.toPath().resolve(file);
        String s = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        if (!s.contains(from))
            throw new IOException(from + " not in " + file);
        Files.write(p, s.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }
}

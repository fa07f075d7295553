package host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import stubs.contentserver.ContentServer;

/** A test's own data folder for the content server: a copy of the sample data with its app data edited. */
public final class DataCopy {

    private DataCopy() {
    }

    /** Copies the sample data folder and edits the copy's company/7/app.json; returns the copy. */
    public static Path withAppJson(UnaryOperator<String> edit) throws Exception {
        Path from = ContentServer.sampleDataDir().toPath();
        Path to = Files.createTempDirectory("contentserver-data");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target);
            }
        }
        Path appJson = to.resolve("company/7/app.json");
        Files.writeString(appJson, edit.apply(Files.readString(appJson)));
        return to;
    }

    /** Starts the content server (as AppStart does) on the folder. */
    public static void startContentServer(Path data) throws Exception {
        System.setProperty("contentserver.data", data.toString());
        try {
            AppStart.startContentServer();
        } finally {
            System.clearProperty("contentserver.data");
        }
    }
}

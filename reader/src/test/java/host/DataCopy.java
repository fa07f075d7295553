package host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import stubs.contentserver.ContentServer;

/** A test's own data folder for the content server: a copy of the sample data with its app data edited. */
public final class DataCopy {

    private DataCopy() {
    }

    /** Copies the sample data folder (with the files' times, which the app data's ${modified:..} values give). */
    public static Path copySample() throws IOException {
        Path from = ContentServer.sampleDataDir().toPath();
        Path to = Files.createTempDirectory("contentserver-data");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        return to;
    }

    /** Copies the sample data folder and edits the copy's company/7/app.json; returns the copy. */
    public static Path withAppJson(UnaryOperator<String> edit) throws Exception {
        Path to = copySample();
        Path appJson = to.resolve("company/7/app.json");
        Files.writeString(appJson, edit.apply(Files.readString(appJson)));
        return to;
    }

    /** Copies the sample data folder with the app's free mode set in its app data ("aboFallback": every issue may be read). */
    public static Path freeMode() throws Exception {
        return withAppJson(json -> json.replace("\"parameters\": {", "\"parameters\": { \"aboFallback\": \"1\","));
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

package host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A data folder of a test's own: a copy of the content server's sample data with some files of its own (what
 * the sample data doesn't grant), for AppStart.startContentServer (-Dcontentserver.data).
 */
public final class OwnData {

    /** Copies the sample data into a new folder, writes each (path, text) pair there and points contentserver.data at it. */
    public static File use(String... pathsAndTexts) throws IOException {
        Path to = DataCopy.copySample();
        for (int i = 0; i < pathsAndTexts.length; i += 2)
            Files.write(to.resolve(pathsAndTexts[i]), pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        System.setProperty("contentserver.data", to.toString());
        return to.toFile();
    }
}

package host;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** The base of the reader's test classes that start the app against the content server on the sample data. */
public abstract class WithContentServer {

    @BeforeClass
    public static void startContentServer() throws Exception {
        AppStart.startContentServer();
    }

    @AfterClass
    public static void stopContentServer() {
        AppStart.stopContentServer();
        System.clearProperty("contentserver.data"); // of a test that starts it on its own data
    }
}

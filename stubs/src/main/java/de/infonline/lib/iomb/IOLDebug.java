// Stand-in for the INFOnline IOMB SDK's de.infonline.lib.iomb.IOLDebug, with only what the reader uses: the
// listener type for the SDK's log lines.
package de.infonline.lib.iomb;

public final class IOLDebug {
    private IOLDebug() {
    }

    public interface LogListener {
        void onLog(int priority, String tag, String message, Throwable throwable);
    }
}

package dialogs;

import android.app.Activity;

/**
 * The update download progress shown by MainActivity; the same dialog as
 * {@link DownloadProgressDialog}, fed in percent through {@link #setProgressPercent(long)}.
 */
public class UpdateProgressDialog extends DownloadProgressDialog {

    public UpdateProgressDialog(Activity activity) {
        super(activity);
    }

    /**
     * @param percent downloaded share, 0 to 100
     */
    public void setProgressPercent(long percent) {
        setProgress(percent);
    }
}

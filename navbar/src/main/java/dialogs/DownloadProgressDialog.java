package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress of a flexible in-app update download: a title, a horizontal bar from 0 to 100 and the
 * percentage. The owner feeds it with {@link #setProgress(long)} and dismisses it when the
 * download ends.
 */
public class DownloadProgressDialog extends Dialog {
    private final ProgressBar progressBar;
    private final TextView percentView;

    public DownloadProgressDialog(Activity activity) {
        super(activity);
        setTitle("Downloading update");
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                activity.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        percentView = new TextView(activity);
        layout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(percentView);
        setContentView(layout);
        setProgress(0);
    }

    /**
     * @param percent downloaded share, 0 to 100
     */
    public void setProgress(long percent) {
        progressBar.setProgress((int) percent);
        percentView.setText(percent + "%");
    }
}

package layout;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.res.IconResolver;

import nu.taltatia.floating.R;

/**
 * Builds the overlay bar: a LinearLayout (id linearBar) holding the back, home and recent
 * ImageViews, added to the service's root view.
 */
public class BarLayoutBuilder {
    private final Context context;

    public BarLayoutBuilder(Context context) {
        this.context = context;
    }

    /**
     * Inflates the bar into root. Icons are icon indexes (see IconResolver). reversed puts the
     * buttons in the order recent, home, back. vertical lays the buttons out top to bottom and lets
     * the bar fill the root's height; otherwise the bar fills its width and sits at the bottom.
     * The bar's thickness is left to the caller.
     */
    public void build(int backIcon, int homeIcon, int recentIcon, boolean reversed, ViewGroup root, boolean vertical) {
        LinearLayout bar = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.svc_navigation_bar, root, false);
        bar.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        ImageView back = bar.findViewById(R.id.backButton);
        ImageView home = bar.findViewById(R.id.homeButton);
        ImageView recent = bar.findViewById(R.id.recentButton);
        back.setImageResource(IconResolver.iconResource(backIcon));
        home.setImageResource(IconResolver.iconResource(homeIcon));
        recent.setImageResource(IconResolver.iconResource(recentIcon));

        bar.removeAllViews();
        View[] order = reversed ? new View[]{recent, home, back} : new View[]{back, home, recent};
        for (View button : order) {
            // Each button takes an equal share of the bar's length and its full thickness.
            bar.addView(button, new LinearLayout.LayoutParams(
                    vertical ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                    vertical ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                vertical ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                vertical ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!vertical) lp.gravity = Gravity.BOTTOM;
        root.addView(bar, lp);
    }
}

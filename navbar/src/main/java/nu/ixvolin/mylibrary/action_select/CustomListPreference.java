/*
 * Shows one configurable action as a preference row that opens a dialog. The row's icon and
 * summary come from an action code and, for app or shortcut launches, from a launch URI resolved
 * through the package manager. Callers set the action, URI and shortcut name through setters, and
 * only the shortcut name is persisted, in default shared preferences under the preference key plus
 * "_shortcutName". updateSummary runs on attach and rebuilds the summary text. onBindViewHolder
 * picks the icon each time the row is bound and falls back to the catalog icon when no app icon
 * resolves.
 */
package nu.ixvolin.mylibrary.action_select;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.ImageViewCompat;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import app.actionpicker.ActionCatalog;

import appsupport.ColorIds;
import appsupport.LayoutIds;
import appsupport.ViewIds;

import java.net.URISyntaxException;
import java.util.List;

public class CustomListPreference extends DialogPreference {
    /**
     * Action code in ActionCatalog's numbering; starts at 1 and changes only through setAction,
     * never from a persisted value.
     */
    int action = 1;
    /**
     * Intent URI in Intent.parseUri form; read only for actions 17 and 24.
     */
    String launchUri;
    /**
     * In-memory cache of the shortcut name; null means it has not yet been read from shared
     * preferences.
     */
    String shortcutName;
    boolean launchFlag = false;

    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPreference();
    }

    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPreference();
    }

    public CustomListPreference(Context context) {
        super(context);
        initPreference();
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference();
    }
    /**
     * Returns the icon of the first activity that resolves the URI, else the icon of its explicit
     * component, else null. A null URI, a malformed URI or an unknown component also give null, so
     * the caller can use the catalog icon instead.
     */
    private Drawable loadAppIcon(String launchUri) {
        PackageManager packageManager = null;
        Intent intent;
        try {
            if (launchUri == null) return null;
            intent = Intent.parseUri(launchUri, 0);
            packageManager = getContext().getPackageManager();
            if (packageManager == null) return null;
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent,0);
            if (list.size() > 0) {
                return list.get(0).loadIcon(packageManager);
            }
            if (intent.getComponent() != null) {
                return packageManager.getActivityInfo(intent.getComponent(),0).loadIcon(packageManager);
            }
        } catch (URISyntaxException ignored) {
        } catch (PackageManager.NameNotFoundException ignored2) {}

        return null;

    }
    /**
     * Resolves in the opposite order to loadAppIcon: explicit component first, then the first
     * matching activity. When nothing resolves, the raw URI string is returned. When the lookup
     * throws, the URI is returned as well, with null replaced by "Unknown".
     */
    private CharSequence loadAppLabel(String launchUri) {
        PackageManager packageManager = null;
        Intent intent;
        try {
            intent = Intent.parseUri(launchUri, 0);
            packageManager = getContext().getPackageManager();
            if (packageManager == null) return launchUri;
            if (intent.getComponent() != null) {
                return packageManager.getActivityInfo(intent.getComponent(),0).loadLabel(packageManager);
            }
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent,0);
            if (list.size() > 0) return list.get(0).loadLabel(packageManager);
        } catch (Exception e) {
            if (launchUri == null) {
                launchUri = "Unknown";
            }
        }

        return launchUri;

    }

    /**
     * Every constructor calls this, so the row always uses the action layout whose actionIcon view
     * onBindViewHolder expects.
     */
    private void initPreference() {
        setLayoutResource(LayoutIds.actionPreference);
    }

    @Override
    public int getDialogLayoutResource() {
        return LayoutIds.actionSelectDialog;
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // Builds the summary as soon as the preference joins the hierarchy, using whatever action
        // and URI were set before then.
        updateSummary();
    }


    public int getAction() {
        return action;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ImageView icon = (ImageView) holder.findViewById(ViewIds.actionIcon);
        // SRC_ATOP draws the tint over the image's own pixels, so the tint list chosen below
        // decides whether the icon is recoloured.
        ImageViewCompat.setImageTintMode(icon, PorterDuff.Mode.SRC_ATOP);
        // 17 = open application, 24 = open shortcut
        if (action == 17 || action == 24) {
            //hämta applikationens eller shortcutens ikon
            Drawable drawable = loadAppIcon(launchUri);
            if (drawable == null) {
                //så vi får en vettig default
                ImageViewCompat.setImageTintList(icon, AppCompatResources.getColorStateList(getContext(), ColorIds.iconTint));
                icon.setImageResource(ActionCatalog.getActionIcon(action));
            } else {
                // A fixed faint ARGB tint replaces the theme tint so the app's own icon colours
                // are kept.
                ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(0x11000000));
                icon.setImageDrawable(drawable);
            }
        } else {
            ImageViewCompat.setImageTintList(icon, AppCompatResources.getColorStateList(getContext(), ColorIds.iconTint));
            icon.setImageResource(ActionCatalog.getActionIcon(action));
        }

    }
    public String getShortcutName() {
        if (shortcutName == null) {
            // Read once and then cached. The default "Unknown" is returned, and also cached, when
            // nothing was stored under key plus "_shortcutName".
            shortcutName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey() + "_shortcutName", "Unknown");
        }

        return shortcutName;
    }

    public String getLaunchUri() {
        return launchUri;
    }

    /**
     * Does not refresh the summary or icon; updateSummary and a rebind are needed for the change
     * to show.
     */
    public void setAction(int action) {
        this.action = action;
    }

    public void setShortcutName(String shortcutName) {
        this.shortcutName = shortcutName;
        // apply writes asynchronously; from now on getShortcutName returns the in-memory copy set
        // above.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(getKey() + "_shortcutName", shortcutName).apply();
    }

    /**
     * Like setAction, this leaves the summary and icon as they were until updateSummary runs and
     * the row is rebound.
     */
    public void setLaunchUri(String launchUri) {
        this.launchUri = launchUri;
    }

    public void updateSummary() {
        // Example: action 17 with a URI that resolves to an app labelled Clock gives Launch
        // application "Clock". Any code other than 17 and 24 uses the catalog's string resource.
        if (action == 17) {
            CharSequence appName = loadAppLabel(launchUri);
            setSummary("Launch application \"" + appName + "\"");
        } else if (action == 24) {
            String shortcutName = getShortcutName();
            setSummary("Launch shortcut \"" + shortcutName + "\"");
        } else {
            setSummary(getContext().getString(ActionCatalog.getActionLabel(action)));
        }
    }

    /**
     * Empty, so no default value from XML reaches the fields; they keep their initial values until
     * the setters run.
     */
    @Override
    protected void onSetInitialValue(Object o) {

    }

}

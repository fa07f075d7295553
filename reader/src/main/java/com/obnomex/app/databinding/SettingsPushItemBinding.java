/*
 * Binds the settings_push_item layout, a FrameLayout root with a single SwitchCompat. inflate
 * creates the view and calls bind, which finds the switch by id and throws, naming that id, if the
 * switch is absent.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class SettingsPushItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SwitchCompat settingsPushItemSwitch;

  /**
   * Private, so an instance exists only once bind has found the switch.
   */
  private SettingsPushItemBinding(@NonNull FrameLayout rootView,
      @NonNull SwitchCompat settingsPushItemSwitch) {
    this.rootView = rootView;
    this.settingsPushItemSwitch = settingsPushItemSwitch;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsPushItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsPushItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the new root is returned instead of parent; the addView below attaches it
    // only when asked, and then parent must not be null.
    View root = inflater.inflate(R.layout.settings_push_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsPushItemBinding bind(@NonNull View rootView) {
    int id;
    // Even with a single lookup the labeled block keeps the same shape: a null switch breaks out
    // to the error code, where id still names settings_pushItem_switch.
    missingId: {
      id = R.id.settings_pushItem_switch;
      SwitchCompat settingsPushItemSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushItemSwitch == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a FrameLayout.
      return new SettingsPushItemBinding((FrameLayout) rootView, settingsPushItemSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

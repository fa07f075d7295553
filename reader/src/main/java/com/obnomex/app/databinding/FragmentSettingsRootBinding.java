/*
 * Holds typed references to the root and 35 child views of the fragment_settings_root layout, so
 * callers can reach them without their own id lookups. Both inflate overloads build the layout and
 * pass its root to bind, and bind is the only path to the private constructor. bind looks up each
 * child by id in a fixed order, stops at the first one that is absent, and throws with that id's
 * resource name. Two children are not kept as raw views but wrapped in their own
 * SettingsDividerBinding. Beyond these final references the object holds no state.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentSettingsRootBinding implements ViewBinding {
  /**
   * The scroll container at the top of the layout. It is kept private and handed out through
   * getRoot, typed as NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Each public field is final and set once in the constructor. bind reaches the constructor only
   * after every lookup has returned non-null, so no field of a built binding is null.
   */
  @NonNull
  public final TextView settingsAppid;

  /**
   * This field, settingsAusgabeFormat and settingsPushButton are typed ConstraintLayout. The views
   * under those ids must therefore be ConstraintLayouts, or the typed lookup in bind fails with
   * ClassCastException.
   */
  @NonNull
  public final ConstraintLayout settingsAusgabeDownload;

  @NonNull
  public final ConstraintLayout settingsAusgabeFormat;

  @NonNull
  public final TextView settingsAutologin;

  @NonNull
  public final TextView settingsFeedback;

  @NonNull
  public final TextView settingsGeneralTerms;

  @NonNull
  public final TextView settingsGpSubscriptionLink;

  @NonNull
  public final TextView settingsGutscheins;

  @NonNull
  public final TextView settingsHelloMsg;

  @NonNull
  public final TextView settingsHelp;

  @NonNull
  public final TextView settingsImpressum;

  @NonNull
  public final TextView settingsInappMsg;

  @NonNull
  public final TextView settingsLogin;

  /**
   * Holds a nested binding, not the divider view. bind finds the view under
   * settings_login_separator as a plain View and passes it to SettingsDividerBinding.bind; only
   * the result is stored here.
   */
  @NonNull
  public final SettingsDividerBinding settingsLoginSeparator;

  @NonNull
  public final ImageView settingsLogo;

  @NonNull
  public final TextView settingsLogout;

  /**
   * Built the same way as settingsLoginSeparator, from the view found under
   * settings_logout_separator.
   */
  @NonNull
  public final SettingsDividerBinding settingsLogoutSeparator;

  /**
   * A Guideline is looked up and null-checked like any other child, so the layout must give one
   * this id even though it is not a visible widget.
   */
  @NonNull
  public final Guideline settingsMobiledataCenter;

  @NonNull
  public final Button settingsMobiledataNoButton;

  @NonNull
  public final TextView settingsMobiledataTitle;

  @NonNull
  public final Button settingsMobiledataYesButton;

  @NonNull
  public final TextView settingsPayments;

  @NonNull
  public final TextView settingsPrivacy;

  @NonNull
  public final TextView settingsPrivacyConsent;

  @NonNull
  public final ConstraintLayout settingsPushButton;

  @NonNull
  public final TextView settingsRecherche;

  @NonNull
  public final TextView settingsRestore;

  /**
   * The three seek bar dividers are typed plain View, so any widget under these ids satisfies
   * bind; callers must cast to reach anything narrower.
   */
  @NonNull
  public final View settingsSeekBarCenterDivider;

  @NonNull
  public final View settingsSeekBarLeftDivider;

  @NonNull
  public final View settingsSeekBarRightDivider;

  /**
   * The two A images, the seek bar and the three dividers use the same resource ids that
   * FragmentTextsizeBinding looks up, so both bindings carry same-named fields for them.
   */
  @NonNull
  public final ImageView settingsTextsizeLargeA;

  @NonNull
  public final SeekBar settingsTextsizeSeekbar;

  @NonNull
  public final ImageView settingsTextsizeSmallA;

  @NonNull
  public final TextView settingsTextsizeTitle;

  @NonNull
  public final TextView settingsUpdateMsg;

  /**
   * Private, so instances come only from bind, which supplies every argument after its null check.
   * The constructor just stores the references and does no lookup or validation of its own.
   */
  private FragmentSettingsRootBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView settingsAppid, @NonNull ConstraintLayout settingsAusgabeDownload,
      @NonNull ConstraintLayout settingsAusgabeFormat, @NonNull TextView settingsAutologin,
      @NonNull TextView settingsFeedback, @NonNull TextView settingsGeneralTerms,
      @NonNull TextView settingsGpSubscriptionLink, @NonNull TextView settingsGutscheins,
      @NonNull TextView settingsHelloMsg, @NonNull TextView settingsHelp,
      @NonNull TextView settingsImpressum, @NonNull TextView settingsInappMsg,
      @NonNull TextView settingsLogin, @NonNull SettingsDividerBinding settingsLoginSeparator,
      @NonNull ImageView settingsLogo, @NonNull TextView settingsLogout,
      @NonNull SettingsDividerBinding settingsLogoutSeparator,
      @NonNull Guideline settingsMobiledataCenter, @NonNull Button settingsMobiledataNoButton,
      @NonNull TextView settingsMobiledataTitle, @NonNull Button settingsMobiledataYesButton,
      @NonNull TextView settingsPayments, @NonNull TextView settingsPrivacy,
      @NonNull TextView settingsPrivacyConsent, @NonNull ConstraintLayout settingsPushButton,
      @NonNull TextView settingsRecherche, @NonNull TextView settingsRestore,
      @NonNull View settingsSeekBarCenterDivider, @NonNull View settingsSeekBarLeftDivider,
      @NonNull View settingsSeekBarRightDivider, @NonNull ImageView settingsTextsizeLargeA,
      @NonNull SeekBar settingsTextsizeSeekbar, @NonNull ImageView settingsTextsizeSmallA,
      @NonNull TextView settingsTextsizeTitle, @NonNull TextView settingsUpdateMsg) {
    this.rootView = rootView;
    this.settingsAppid = settingsAppid;
    this.settingsAusgabeDownload = settingsAusgabeDownload;
    this.settingsAusgabeFormat = settingsAusgabeFormat;
    this.settingsAutologin = settingsAutologin;
    this.settingsFeedback = settingsFeedback;
    this.settingsGeneralTerms = settingsGeneralTerms;
    this.settingsGpSubscriptionLink = settingsGpSubscriptionLink;
    this.settingsGutscheins = settingsGutscheins;
    this.settingsHelloMsg = settingsHelloMsg;
    this.settingsHelp = settingsHelp;
    this.settingsImpressum = settingsImpressum;
    this.settingsInappMsg = settingsInappMsg;
    this.settingsLogin = settingsLogin;
    this.settingsLoginSeparator = settingsLoginSeparator;
    this.settingsLogo = settingsLogo;
    this.settingsLogout = settingsLogout;
    this.settingsLogoutSeparator = settingsLogoutSeparator;
    this.settingsMobiledataCenter = settingsMobiledataCenter;
    this.settingsMobiledataNoButton = settingsMobiledataNoButton;
    this.settingsMobiledataTitle = settingsMobiledataTitle;
    this.settingsMobiledataYesButton = settingsMobiledataYesButton;
    this.settingsPayments = settingsPayments;
    this.settingsPrivacy = settingsPrivacy;
    this.settingsPrivacyConsent = settingsPrivacyConsent;
    this.settingsPushButton = settingsPushButton;
    this.settingsRecherche = settingsRecherche;
    this.settingsRestore = settingsRestore;
    this.settingsSeekBarCenterDivider = settingsSeekBarCenterDivider;
    this.settingsSeekBarLeftDivider = settingsSeekBarLeftDivider;
    this.settingsSeekBarRightDivider = settingsSeekBarRightDivider;
    this.settingsTextsizeLargeA = settingsTextsizeLargeA;
    this.settingsTextsizeSeekbar = settingsTextsizeSeekbar;
    this.settingsTextsizeSmallA = settingsTextsizeSmallA;
    this.settingsTextsizeTitle = settingsTextsizeTitle;
    this.settingsUpdateMsg = settingsUpdateMsg;
  }

  /**
   * Narrows ViewBinding's View return type to NestedScrollView, the type bind casts the root to
   * when constructing.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent. The layout's root element then gets no layout params generated from a
   * parent, and nothing is attached anywhere.
   */
  @NonNull
  public static FragmentSettingsRootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent supplies the layout params for the inflated root. When attachToParent is
   * true, parent must be non-null, because addView is called on it.
   */
  @NonNull
  public static FragmentSettingsRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always called with attachToRoot false, so it returns the layout's own root
    // rather than the parent. bind needs that root, and attaching is done by hand just below.
    View root = inflater.inflate(R.layout.fragment_settings_root, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Runs 35 lookups inside the labelled block in field order, and the first null breaks out. For
   * example, if settings_help and settings_logo are both absent, only settings_help is reported,
   * because it is checked first. The root is cast to NestedScrollView only inside the final
   * constructor call. A root of another type therefore fails with ClassCastException, and only
   * after every child lookup has passed.
   */
  @NonNull
  public static FragmentSettingsRootBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.settings_appid;
      // findChildViewById returns its generic target type, so a view of a different class stored
      // under a correct id fails here with ClassCastException, not with the missing-view message.
      TextView settingsAppid = ViewBindings.findChildViewById(rootView, id);
      if (settingsAppid == null) {
        break missingId;
      }

      id = R.id.settings_ausgabe_download;
      ConstraintLayout settingsAusgabeDownload = ViewBindings.findChildViewById(rootView, id);
      if (settingsAusgabeDownload == null) {
        break missingId;
      }

      id = R.id.settings_ausgabe_format;
      ConstraintLayout settingsAusgabeFormat = ViewBindings.findChildViewById(rootView, id);
      if (settingsAusgabeFormat == null) {
        break missingId;
      }

      id = R.id.settings_autologin;
      TextView settingsAutologin = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutologin == null) {
        break missingId;
      }

      id = R.id.settings_feedback;
      TextView settingsFeedback = ViewBindings.findChildViewById(rootView, id);
      if (settingsFeedback == null) {
        break missingId;
      }

      id = R.id.settings_general_terms;
      TextView settingsGeneralTerms = ViewBindings.findChildViewById(rootView, id);
      if (settingsGeneralTerms == null) {
        break missingId;
      }

      id = R.id.settings_gp_subscription_link;
      TextView settingsGpSubscriptionLink = ViewBindings.findChildViewById(rootView, id);
      if (settingsGpSubscriptionLink == null) {
        break missingId;
      }

      id = R.id.settings_gutscheins;
      TextView settingsGutscheins = ViewBindings.findChildViewById(rootView, id);
      if (settingsGutscheins == null) {
        break missingId;
      }

      id = R.id.settings_hello_msg;
      TextView settingsHelloMsg = ViewBindings.findChildViewById(rootView, id);
      if (settingsHelloMsg == null) {
        break missingId;
      }

      id = R.id.settings_help;
      TextView settingsHelp = ViewBindings.findChildViewById(rootView, id);
      if (settingsHelp == null) {
        break missingId;
      }

      id = R.id.settings_impressum;
      TextView settingsImpressum = ViewBindings.findChildViewById(rootView, id);
      if (settingsImpressum == null) {
        break missingId;
      }

      id = R.id.settings_inapp_msg;
      TextView settingsInappMsg = ViewBindings.findChildViewById(rootView, id);
      if (settingsInappMsg == null) {
        break missingId;
      }

      id = R.id.settings_login;
      TextView settingsLogin = ViewBindings.findChildViewById(rootView, id);
      if (settingsLogin == null) {
        break missingId;
      }

      id = R.id.settings_login_separator;
      View settingsLoginSeparator = ViewBindings.findChildViewById(rootView, id);
      if (settingsLoginSeparator == null) {
        break missingId;
      }
      // The wrapping comes right after the null check, so SettingsDividerBinding.bind is never
      // handed a null view. The constructor receives this wrapper in place of the raw separator.
      SettingsDividerBinding binding_settingsLoginSeparator = SettingsDividerBinding.bind(settingsLoginSeparator);

      id = R.id.settings_logo;
      ImageView settingsLogo = ViewBindings.findChildViewById(rootView, id);
      if (settingsLogo == null) {
        break missingId;
      }

      id = R.id.settings_logout;
      TextView settingsLogout = ViewBindings.findChildViewById(rootView, id);
      if (settingsLogout == null) {
        break missingId;
      }

      id = R.id.settings_logout_separator;
      View settingsLogoutSeparator = ViewBindings.findChildViewById(rootView, id);
      if (settingsLogoutSeparator == null) {
        break missingId;
      }
      // Same wrapping as for the login separator. The local View is discarded once the nested
      // binding exists.
      SettingsDividerBinding binding_settingsLogoutSeparator = SettingsDividerBinding.bind(settingsLogoutSeparator);

      id = R.id.settings_mobiledata_center;
      Guideline settingsMobiledataCenter = ViewBindings.findChildViewById(rootView, id);
      if (settingsMobiledataCenter == null) {
        break missingId;
      }

      id = R.id.settings_mobiledata_no_button;
      Button settingsMobiledataNoButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMobiledataNoButton == null) {
        break missingId;
      }

      id = R.id.settings_mobiledata_title;
      TextView settingsMobiledataTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsMobiledataTitle == null) {
        break missingId;
      }

      id = R.id.settings_mobiledata_yes_button;
      Button settingsMobiledataYesButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMobiledataYesButton == null) {
        break missingId;
      }

      id = R.id.settings_payments;
      TextView settingsPayments = ViewBindings.findChildViewById(rootView, id);
      if (settingsPayments == null) {
        break missingId;
      }

      id = R.id.settings_privacy;
      TextView settingsPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (settingsPrivacy == null) {
        break missingId;
      }

      id = R.id.settings_privacy_consent;
      TextView settingsPrivacyConsent = ViewBindings.findChildViewById(rootView, id);
      if (settingsPrivacyConsent == null) {
        break missingId;
      }

      id = R.id.settings_push_button;
      ConstraintLayout settingsPushButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushButton == null) {
        break missingId;
      }

      id = R.id.settings_recherche;
      TextView settingsRecherche = ViewBindings.findChildViewById(rootView, id);
      if (settingsRecherche == null) {
        break missingId;
      }

      id = R.id.settings_restore;
      TextView settingsRestore = ViewBindings.findChildViewById(rootView, id);
      if (settingsRestore == null) {
        break missingId;
      }

      id = R.id.settings_seek_bar_center_divider;
      View settingsSeekBarCenterDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsSeekBarCenterDivider == null) {
        break missingId;
      }

      id = R.id.settings_seek_bar_left_divider;
      View settingsSeekBarLeftDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsSeekBarLeftDivider == null) {
        break missingId;
      }

      id = R.id.settings_seek_bar_right_divider;
      View settingsSeekBarRightDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsSeekBarRightDivider == null) {
        break missingId;
      }

      id = R.id.settings_textsize_large_a;
      ImageView settingsTextsizeLargeA = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizeLargeA == null) {
        break missingId;
      }

      id = R.id.settings_textsize_seekbar;
      SeekBar settingsTextsizeSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizeSeekbar == null) {
        break missingId;
      }

      id = R.id.settings_textsize_small_a;
      ImageView settingsTextsizeSmallA = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizeSmallA == null) {
        break missingId;
      }

      id = R.id.settings_textsize_title;
      TextView settingsTextsizeTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizeTitle == null) {
        break missingId;
      }

      id = R.id.settings_update_msg;
      TextView settingsUpdateMsg = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMsg == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The argument order must match the constructor's
      // parameter list exactly, because many neighbouring parameters share the type TextView; a
      // swapped pair would still compile and bind the wrong view to a field.
      return new FragmentSettingsRootBinding((NestedScrollView) rootView, settingsAppid,
          settingsAusgabeDownload, settingsAusgabeFormat, settingsAutologin, settingsFeedback,
          settingsGeneralTerms, settingsGpSubscriptionLink, settingsGutscheins, settingsHelloMsg,
          settingsHelp, settingsImpressum, settingsInappMsg, settingsLogin,
          binding_settingsLoginSeparator, settingsLogo, settingsLogout,
          binding_settingsLogoutSeparator, settingsMobiledataCenter, settingsMobiledataNoButton,
          settingsMobiledataTitle, settingsMobiledataYesButton, settingsPayments, settingsPrivacy,
          settingsPrivacyConsent, settingsPushButton, settingsRecherche, settingsRestore,
          settingsSeekBarCenterDivider, settingsSeekBarLeftDivider, settingsSeekBarRightDivider,
          settingsTextsizeLargeA, settingsTextsizeSeekbar, settingsTextsizeSmallA,
          settingsTextsizeTitle, settingsUpdateMsg);
    }
    // Reached only through a break. id still holds the failing lookup's value, which
    // getResourceName turns into the package:id/entry form, for example ending in
    // id/settings_help. That name is appended to the fixed message of the NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

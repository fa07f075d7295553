/*
 * Wraps the view tree of the fragment_login layout and exposes fourteen named child views as
 * public final fields: clickable text items, two EditText inputs, an error text, headers and a
 * FrameLayout. Callers get an instance either from inflate, which builds the layout and then calls
 * bind, or from bind on a root they already hold. bind checks every id before the private
 * constructor runs, so each field is non-null for the life of the binding, and a layout lacking
 * any of these ids makes bind throw instead.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentLoginBinding implements ViewBinding {
  /**
   * The layout's root, held as a FrameLayout because bind casts the passed view to that type;
   * getRoot hands it back for adding to the screen.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView backBtn;

  @NonNull
  public final TextView loginCancelnBtn;

  @NonNull
  public final TextView loginConfirmAccountnBtn;

  @NonNull
  public final TextView loginForgotPasswordBtn;

  @NonNull
  public final TextView loginForgotUsernameBtn;

  @NonNull
  public final TextView loginLoginBtn;

  @NonNull
  public final TextView loginLoginErrorText;

  @NonNull
  public final TextView loginMainHeaderText;

  @NonNull
  public final FrameLayout loginModalView;

  @NonNull
  public final TextView loginNewLoginBtn;

  /**
   * One of only two EditText fields here, with loginUserName; the rest are plain TextView items or
   * containers.
   */
  @NonNull
  public final EditText loginPassword;

  /**
   * Typed as a LinearLayout despite its name, so text must be set on its children, not on this
   * field.
   */
  @NonNull
  public final LinearLayout loginSubHeaderText;

  @NonNull
  public final EditText loginUserName;

  @NonNull
  public final TextView printAboBtn;

  private FragmentLoginBinding(@NonNull FrameLayout rootView, @NonNull TextView backBtn,
      @NonNull TextView loginCancelnBtn, @NonNull TextView loginConfirmAccountnBtn,
      @NonNull TextView loginForgotPasswordBtn, @NonNull TextView loginForgotUsernameBtn,
      @NonNull TextView loginLoginBtn, @NonNull TextView loginLoginErrorText,
      @NonNull TextView loginMainHeaderText, @NonNull FrameLayout loginModalView,
      @NonNull TextView loginNewLoginBtn, @NonNull EditText loginPassword,
      @NonNull LinearLayout loginSubHeaderText, @NonNull EditText loginUserName,
      @NonNull TextView printAboBtn) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.loginCancelnBtn = loginCancelnBtn;
    this.loginConfirmAccountnBtn = loginConfirmAccountnBtn;
    this.loginForgotPasswordBtn = loginForgotPasswordBtn;
    this.loginForgotUsernameBtn = loginForgotUsernameBtn;
    this.loginLoginBtn = loginLoginBtn;
    this.loginLoginErrorText = loginLoginErrorText;
    this.loginMainHeaderText = loginMainHeaderText;
    this.loginModalView = loginModalView;
    this.loginNewLoginBtn = loginNewLoginBtn;
    this.loginPassword = loginPassword;
    this.loginSubHeaderText = loginSubHeaderText;
    this.loginUserName = loginUserName;
    this.printAboBtn = printAboBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no layout params are derived for the root and nothing is
    // attached; the caller places getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so the inflater returns the layout's own root instead of the
    // parent; attaching is done by hand afterwards.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    // attachToParent true with a null parent throws a NullPointerException on addView, so a parent
    // is required whenever attaching is asked for.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // All fourteen lookups are required; the first missing id in this order breaks out with id
    // still holding it. E.g. if loginModalView, the ninth lookup, is absent, loginNewLoginBtn and
    // everything after it are never searched, and the message names loginModalView.
    missingId: {
      id = R.id.backBtn;
      TextView backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.loginCancelnBtn;
      TextView loginCancelnBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginCancelnBtn == null) {
        break missingId;
      }

      id = R.id.loginConfirmAccountnBtn;
      TextView loginConfirmAccountnBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginConfirmAccountnBtn == null) {
        break missingId;
      }

      id = R.id.loginForgotPasswordBtn;
      TextView loginForgotPasswordBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginForgotPasswordBtn == null) {
        break missingId;
      }

      id = R.id.loginForgotUsernameBtn;
      TextView loginForgotUsernameBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginForgotUsernameBtn == null) {
        break missingId;
      }

      id = R.id.loginLoginBtn;
      TextView loginLoginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginLoginBtn == null) {
        break missingId;
      }

      id = R.id.loginLoginErrorText;
      TextView loginLoginErrorText = ViewBindings.findChildViewById(rootView, id);
      if (loginLoginErrorText == null) {
        break missingId;
      }

      id = R.id.loginMainHeaderText;
      TextView loginMainHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (loginMainHeaderText == null) {
        break missingId;
      }

      id = R.id.loginModalView;
      // Found by id like the others but typed as a FrameLayout, the same type as the root, so it
      // is a separate container inside the layout.
      FrameLayout loginModalView = ViewBindings.findChildViewById(rootView, id);
      if (loginModalView == null) {
        break missingId;
      }

      id = R.id.loginNewLoginBtn;
      TextView loginNewLoginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginNewLoginBtn == null) {
        break missingId;
      }

      id = R.id.loginPassword;
      EditText loginPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginPassword == null) {
        break missingId;
      }

      id = R.id.loginSubHeaderText;
      LinearLayout loginSubHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (loginSubHeaderText == null) {
        break missingId;
      }

      id = R.id.loginUserName;
      EditText loginUserName = ViewBindings.findChildViewById(rootView, id);
      if (loginUserName == null) {
        break missingId;
      }

      id = R.id.printAboBtn;
      TextView printAboBtn = ViewBindings.findChildViewById(rootView, id);
      if (printAboBtn == null) {
        break missingId;
      }

      // Reached only when no lookup broke out; the cast to FrameLayout throws ClassCastException
      // if the root of the passed tree is another type.
      return new FragmentLoginBinding((FrameLayout) rootView, backBtn, loginCancelnBtn,
          loginConfirmAccountnBtn, loginForgotPasswordBtn, loginForgotUsernameBtn, loginLoginBtn,
          loginLoginErrorText, loginMainHeaderText, loginModalView, loginNewLoginBtn, loginPassword,
          loginSubHeaderText, loginUserName, printAboBtn);
    }
    // Resolves the id of the failed step to its resource name so the exception message identifies
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

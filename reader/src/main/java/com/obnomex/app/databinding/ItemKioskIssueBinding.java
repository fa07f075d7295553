/*
 * Gives typed access to the views of the item_kiosk_issue layout. Either inflate overload builds
 * the view tree and hands its root to bind. bind resolves all 18 required children by ID, binds
 * the beilageIssue child through ItemKioskMagazineIssueBinding, and passes the results to the
 * private constructor. Callers that already hold an inflated view call bind directly. Every field
 * is final and set once, so a binding never changes after creation. A layout lacking any required
 * ID makes bind throw NullPointerException naming the first absent ID, so a partly filled binding
 * is never returned.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemKioskIssueBinding implements ViewBinding {
  /**
   * Root of the bound tree: the same object passed to bind, cast to ConstraintLayout, and exposed
   * only through getRoot().
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the nested binding for the beilageIssue child rather than the child view itself; that
   * view is reachable through beilageIssue.getRoot().
   */
  @NonNull
  public final ItemKioskMagazineIssueBinding beilageIssue;

  @NonNull
  public final View beilageIssueMargin;

  @NonNull
  public final FrameLayout bottomContainer;

  @NonNull
  public final LinearLayout buttonsContainer;

  @NonNull
  public final TextView buttonsDivider;

  @NonNull
  public final ConstraintLayout coverContainer;

  @NonNull
  public final FrameLayout coversContainer;

  @NonNull
  public final TextView downloadButton;

  @NonNull
  public final TextView ePaperButton;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final TextView issueDate;

  @NonNull
  public final View issueDateMargin;

  @NonNull
  public final ConstraintLayout mainIssue;

  @NonNull
  public final TextView multimediaAusgabeButton;

  @NonNull
  public final LinearLayout updatedButtons;

  @NonNull
  public final TextView updatedButtonsDownload;

  @NonNull
  public final TextView updatedButtonsOpen;

  @NonNull
  public final FrameLayout updatedLabel;

  /**
   * Private so that every instance comes from bind, which has already found each argument in the
   * tree; it only stores references and does no checks of its own.
   */
  private ItemKioskIssueBinding(@NonNull ConstraintLayout rootView,
      @NonNull ItemKioskMagazineIssueBinding beilageIssue, @NonNull View beilageIssueMargin,
      @NonNull FrameLayout bottomContainer, @NonNull LinearLayout buttonsContainer,
      @NonNull TextView buttonsDivider, @NonNull ConstraintLayout coverContainer,
      @NonNull FrameLayout coversContainer, @NonNull TextView downloadButton,
      @NonNull TextView ePaperButton, @NonNull TextView groupName, @NonNull TextView issueDate,
      @NonNull View issueDateMargin, @NonNull ConstraintLayout mainIssue,
      @NonNull TextView multimediaAusgabeButton, @NonNull LinearLayout updatedButtons,
      @NonNull TextView updatedButtonsDownload, @NonNull TextView updatedButtonsOpen,
      @NonNull FrameLayout updatedLabel) {
    this.rootView = rootView;
    this.beilageIssue = beilageIssue;
    this.beilageIssueMargin = beilageIssueMargin;
    this.bottomContainer = bottomContainer;
    this.buttonsContainer = buttonsContainer;
    this.buttonsDivider = buttonsDivider;
    this.coverContainer = coverContainer;
    this.coversContainer = coversContainer;
    this.downloadButton = downloadButton;
    this.ePaperButton = ePaperButton;
    this.groupName = groupName;
    this.issueDate = issueDate;
    this.issueDateMargin = issueDateMargin;
    this.mainIssue = mainIssue;
    this.multimediaAusgabeButton = multimediaAusgabeButton;
    this.updatedButtons = updatedButtons;
    this.updatedButtonsDownload = updatedButtonsDownload;
    this.updatedButtonsOpen = updatedButtonsOpen;
    this.updatedLabel = updatedLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKioskIssueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false, so parent only supplies layout parameters for the root, then
   * adds the root by hand when attachToParent is true. The single-argument overload passes a null
   * parent, so the root's layout_ attributes have no parent to resolve against.
   */
  @NonNull
  public static ItemKioskIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_kiosk_issue, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the children of an already inflated item_kiosk_issue tree. rootView must be a
   * ConstraintLayout, or the final cast throws ClassCastException. A child whose class differs
   * from its field type fails with ClassCastException at its own assignment.
   */
  @NonNull
  public static ItemKioskIssueBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its ID.
    int id;
    // The labelled block lets each failed lookup jump straight to the error path while id still
    // holds the ID being sought; e.g. if bottomContainer is absent, id equals R.id.bottomContainer
    // when the block is left.
    missingId: {
      id = R.id.beilageIssue;
      View beilageIssue = ViewBindings.findChildViewById(rootView, id);
      if (beilageIssue == null) {
        break missingId;
      }
      // The nested bind runs before the later lookups. An ID absent inside the beilageIssue
      // subtree is therefore reported by ItemKioskMagazineIssueBinding.bind with that inner ID,
      // ahead of any absent ID further down this list.
      ItemKioskMagazineIssueBinding beilageIssueBinding = ItemKioskMagazineIssueBinding.bind(beilageIssue);

      id = R.id.beilageIssueMargin;
      View beilageIssueMargin = ViewBindings.findChildViewById(rootView, id);
      if (beilageIssueMargin == null) {
        break missingId;
      }

      id = R.id.bottomContainer;
      FrameLayout bottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.buttonsContainer;
      LinearLayout buttonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonsContainer == null) {
        break missingId;
      }

      id = R.id.buttonsDivider;
      TextView buttonsDivider = ViewBindings.findChildViewById(rootView, id);
      if (buttonsDivider == null) {
        break missingId;
      }

      id = R.id.coverContainer;
      ConstraintLayout coverContainer = ViewBindings.findChildViewById(rootView, id);
      if (coverContainer == null) {
        break missingId;
      }

      id = R.id.coversContainer;
      FrameLayout coversContainer = ViewBindings.findChildViewById(rootView, id);
      if (coversContainer == null) {
        break missingId;
      }

      id = R.id.downloadButton;
      TextView downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.ePaperButton;
      TextView ePaperButton = ViewBindings.findChildViewById(rootView, id);
      if (ePaperButton == null) {
        break missingId;
      }

      // The layout ID is group_name while the field is groupName; renaming either side must keep
      // this lookup pointing at R.id.group_name.
      id = R.id.group_name;
      TextView groupName = ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.issueDate;
      TextView issueDate = ViewBindings.findChildViewById(rootView, id);
      if (issueDate == null) {
        break missingId;
      }

      id = R.id.issueDateMargin;
      View issueDateMargin = ViewBindings.findChildViewById(rootView, id);
      if (issueDateMargin == null) {
        break missingId;
      }

      id = R.id.mainIssue;
      ConstraintLayout mainIssue = ViewBindings.findChildViewById(rootView, id);
      if (mainIssue == null) {
        break missingId;
      }

      id = R.id.multimediaAusgabeButton;
      TextView multimediaAusgabeButton = ViewBindings.findChildViewById(rootView, id);
      if (multimediaAusgabeButton == null) {
        break missingId;
      }

      id = R.id.updatedButtons;
      LinearLayout updatedButtons = ViewBindings.findChildViewById(rootView, id);
      if (updatedButtons == null) {
        break missingId;
      }

      id = R.id.updatedButtonsDownload;
      TextView updatedButtonsDownload = ViewBindings.findChildViewById(rootView, id);
      if (updatedButtonsDownload == null) {
        break missingId;
      }

      id = R.id.updatedButtonsOpen;
      TextView updatedButtonsOpen = ViewBindings.findChildViewById(rootView, id);
      if (updatedButtonsOpen == null) {
        break missingId;
      }

      id = R.id.updatedLabel;
      FrameLayout updatedLabel = ViewBindings.findChildViewById(rootView, id);
      if (updatedLabel == null) {
        break missingId;
      }

      // Reached only when all 18 lookups succeeded, so every constructor argument is non-null.
      return new ItemKioskIssueBinding((ConstraintLayout) rootView, beilageIssueBinding,
          beilageIssueMargin, bottomContainer, buttonsContainer, buttonsDivider, coverContainer,
          coversContainer, downloadButton, ePaperButton, groupName, issueDate, issueDateMargin,
          mainIssue, multimediaAusgabeButton, updatedButtons, updatedButtonsDownload,
          updatedButtonsOpen, updatedLabel);
    }
    // getResourceName turns the numeric ID into its package:type/entry form for the message; an ID
    // unknown to the resources would make this call throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the fragment_buy layout so callers reach its views through typed final fields instead of
 * repeated lookups. Both inflate methods inflate the layout and then call bind, and bind can also
 * be handed a tree that was inflated elsewhere. bind finds each of the twelve children by ID,
 * wraps five of them (the background layout and the four product views) in their own binding
 * classes, and only then builds the instance through the private constructor. Every child is
 * required, so a missing one aborts binding with an exception that names its ID.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentBuyBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; bind casts the passed view to
   * NestedScrollView, so a root of any other type fails there with a ClassCastException, not with
   * the missing-ID exception.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Holds a binding of an included sub-layout rather than a plain view; that binding's own fields
   * reach the sub-layout's children.
   */
  @NonNull
  public final BuyTopLayoutBinding buyBackgroundImageLayout;

  @NonNull
  public final BuyTopProductMiddleButtonBinding buyCenterProduct;

  /**
   * buyLeftProduct and buyRightProduct share the type BuyTopProductButtonBinding but are separate
   * instances, each bound to its own included view.
   */
  @NonNull
  public final BuyTopProductButtonBinding buyLeftProduct;

  @NonNull
  public final Button buyLoginButton;

  @NonNull
  public final ConstraintLayout buyLoginLayout;

  @NonNull
  public final Button buyMoreProductBtn;

  @NonNull
  public final LinearLayout buyMoreProductsContentLayout;

  @NonNull
  public final View buyMoreProductsContentSeparator;

  @NonNull
  public final ConstraintLayout buyMoreProductsLayout;

  @NonNull
  public final ConstraintLayout buyProductsLayout;

  @NonNull
  public final BuyTopProductButtonBinding buyRightProduct;

  @NonNull
  public final BuyTopProductSingleButtonBinding buySingleProduct;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private FragmentBuyBinding(@NonNull NestedScrollView rootView,
      @NonNull BuyTopLayoutBinding buyBackgroundImageLayout,
      @NonNull BuyTopProductMiddleButtonBinding buyCenterProduct,
      @NonNull BuyTopProductButtonBinding buyLeftProduct, @NonNull Button buyLoginButton,
      @NonNull ConstraintLayout buyLoginLayout, @NonNull Button buyMoreProductBtn,
      @NonNull LinearLayout buyMoreProductsContentLayout,
      @NonNull View buyMoreProductsContentSeparator,
      @NonNull ConstraintLayout buyMoreProductsLayout,
      @NonNull ConstraintLayout buyProductsLayout,
      @NonNull BuyTopProductButtonBinding buyRightProduct,
      @NonNull BuyTopProductSingleButtonBinding buySingleProduct) {
    this.rootView = rootView;
    this.buyBackgroundImageLayout = buyBackgroundImageLayout;
    this.buyCenterProduct = buyCenterProduct;
    this.buyLeftProduct = buyLeftProduct;
    this.buyLoginButton = buyLoginButton;
    this.buyLoginLayout = buyLoginLayout;
    this.buyMoreProductBtn = buyMoreProductBtn;
    this.buyMoreProductsContentLayout = buyMoreProductsContentLayout;
    this.buyMoreProductsContentSeparator = buyMoreProductsContentSeparator;
    this.buyMoreProductsLayout = buyMoreProductsLayout;
    this.buyProductsLayout = buyProductsLayout;
    this.buyRightProduct = buyRightProduct;
    this.buySingleProduct = buySingleProduct;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBuyBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is created without a parent and left unattached; the caller is responsible for
    // adding it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBuyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root, while
    // attachToRoot stays false so the call returns the layout root itself rather than the parent;
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.fragment_buy, parent, false);
    // With attachToParent true, a null parent throws a NullPointerException at addView, so callers
    // that attach must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBuyBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up; after a break it still names the view that was not
    // found, which is what the error message reports.
    int id;
    // Labeled block: any failed lookup breaks out to the throw below and skips the return, so the
    // constructor runs only once every required view is non-null.
    missingId: {
      id = R.id.buy_background_image_layout;
      // Lookups run in the order written, so when several views are missing only the first one in
      // this order is reported.
      View buyBackgroundImageLayout = ViewBindings.findChildViewById(rootView, id);
      if (buyBackgroundImageLayout == null) {
        break missingId;
      }
      // The nested bind runs as soon as its view is found and can itself throw for IDs missing
      // inside the included layout, before the later IDs in this method are checked.
      BuyTopLayoutBinding binding_buyBackgroundImageLayout = BuyTopLayoutBinding.bind(buyBackgroundImageLayout);

      id = R.id.buy_center_product;
      View buyCenterProduct = ViewBindings.findChildViewById(rootView, id);
      if (buyCenterProduct == null) {
        break missingId;
      }
      BuyTopProductMiddleButtonBinding binding_buyCenterProduct = BuyTopProductMiddleButtonBinding.bind(buyCenterProduct);

      id = R.id.buy_left_product;
      View buyLeftProduct = ViewBindings.findChildViewById(rootView, id);
      if (buyLeftProduct == null) {
        break missingId;
      }
      BuyTopProductButtonBinding binding_buyLeftProduct = BuyTopProductButtonBinding.bind(buyLeftProduct);

      id = R.id.buy_login_button;
      // The result is cast to the declared type on assignment, so a view of another class under
      // this ID fails with a ClassCastException instead of taking the missing-ID path.
      Button buyLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (buyLoginButton == null) {
        break missingId;
      }

      id = R.id.buy_login_layout;
      ConstraintLayout buyLoginLayout = ViewBindings.findChildViewById(rootView, id);
      if (buyLoginLayout == null) {
        break missingId;
      }

      id = R.id.buy_more_product_btn;
      Button buyMoreProductBtn = ViewBindings.findChildViewById(rootView, id);
      if (buyMoreProductBtn == null) {
        break missingId;
      }

      id = R.id.buy_more_products_content_layout;
      LinearLayout buyMoreProductsContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (buyMoreProductsContentLayout == null) {
        break missingId;
      }

      id = R.id.buy_more_products_content_separator;
      View buyMoreProductsContentSeparator = ViewBindings.findChildViewById(rootView, id);
      if (buyMoreProductsContentSeparator == null) {
        break missingId;
      }

      id = R.id.buy_more_products_layout;
      ConstraintLayout buyMoreProductsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buyMoreProductsLayout == null) {
        break missingId;
      }

      id = R.id.buy_products_layout;
      ConstraintLayout buyProductsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buyProductsLayout == null) {
        break missingId;
      }

      id = R.id.buy_right_product;
      View buyRightProduct = ViewBindings.findChildViewById(rootView, id);
      if (buyRightProduct == null) {
        break missingId;
      }
      BuyTopProductButtonBinding binding_buyRightProduct = BuyTopProductButtonBinding.bind(buyRightProduct);

      id = R.id.buy_single_product;
      View buySingleProduct = ViewBindings.findChildViewById(rootView, id);
      if (buySingleProduct == null) {
        break missingId;
      }
      BuyTopProductSingleButtonBinding binding_buySingleProduct = BuyTopProductSingleButtonBinding.bind(buySingleProduct);

      // Reached only when all twelve lookups succeeded.
      return new FragmentBuyBinding((NestedScrollView) rootView, binding_buyBackgroundImageLayout,
          binding_buyCenterProduct, binding_buyLeftProduct, buyLoginButton, buyLoginLayout,
          buyMoreProductBtn, buyMoreProductsContentLayout, buyMoreProductsContentSeparator,
          buyMoreProductsLayout, buyProductsLayout, binding_buyRightProduct,
          binding_buySingleProduct);
    }
    // The block label and this local share the name missingId but live in separate namespaces;
    // getResourceName turns the int ID into a package:type/entry string, so a missing
    // buy_login_button is reported with a name ending in id/buy_login_button.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks a required view therefore fails here at bind time, not later on first
    // field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

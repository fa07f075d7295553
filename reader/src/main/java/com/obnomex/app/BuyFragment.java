/*
 * A full-screen paywall dialog that works out which issue to sell, closes itself when that issue
 * cannot be found or is already accessible, and otherwise fills a fixed set of purchase buttons
 * with products. onResume resolves mGroup and mIssue from the arguments and the app state, and it
 * chooses between the single-issue layout and the configured multi-product layout. The
 * multi-product layout is used only when the issue matches the first entry of its group's sorted
 * documents and the "buyProducts" JSON setting for the group's kind asks for more than a single
 * product. reloadContent then hands one product to each button wrapper; each wrapper loads its own
 * price, redraws when the price arrives and starts the purchase on click. The fragment also
 * receives payment and subscription-check events, which disable the buttons, enable them again or
 * close the dialog.
 */
package com.obnomex.app;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.obnomex.app.gui.BaseDialogFragment;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.model.Sort;
import com.obnomex.util.SimpleGMTDateFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the close, login, more, privacy and terms views, and as the
 * receiver of the payment and subscription-check events registered in onResume.
 */
public class BuyFragment extends BaseDialogFragment implements View.OnClickListener, EvReceiver {

    /**
     * Argument key for the int group id; onResume reads it with -1 as the default when it is
     * absent.
     */
    public static final String EXTRA_GROUP_ID = "groupId";
    /**
     * Argument key for the int document id; when it is absent or unknown, onResume falls back to
     * the group's latest document.
     */
    public static final String EXTRA_DOCUMENT_ID = "documentId";
    public static final String EXTRA_PRODUCT_ID = "productId";



    /**
     * Left, center and right show configured products in the multi-product layout; the single
     * button is used only when mOnlySingleIssue is true.
     */
    private PurchaseButton mLeftButton,mCenterButton,mRightButton,mSingleButton;
    private View mLoginLayout, mLoginButton, mMoreProductsLayout, mMoreProductsButton, mMoreProductsSeparator;
    private LinearLayout mMoreButtonsContentLayout;
    /**
     * Holds one wrapper per child of mMoreButtonsContentLayout, in child order; that index is the
     * position used to map entries of the "more" config array.
     */
    private List<MoreProductButton> mMoreButtons;
    private View mPrivacyButton,mGeneralTermsButton;
    private ImageView mBackgroundImage;
    private View mCloseBtn;
    /**
     * Set in onResume; true keeps the single-issue layout, and false makes reloadContent fill the
     * left, center, right and more buttons.
     */
    protected boolean mOnlySingleIssue;
    /**
     * Config value meaning "first available product with a one-day subscription period"; it is
     * compared case-insensitively against "main" in onResume and exactly in findProduct.
     */
    private static final String SINGLE_PRODUCT_ID = "SINGLE";

    /**
     * Both are resolved in onResume and read by reloadContent and by the inner button classes for
     * titles, descriptions and the document to purchase.
     */
    protected Issue mIssue;
    protected Group mGroup;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy, container, false);
        mBackgroundImage = view.findViewById(R.id.backgroundImage);

        mCloseBtn = view.findViewById(R.id.buyCloseBtn);
        mCloseBtn.setOnClickListener(this);

        View mainLayout = view.findViewById(R.id.backgroundImageLayout);
        // Lets the background image extend under the status bar, while the other children still
        // receive the full insets.
        mainLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                if (v instanceof ViewGroup) {

                    ViewGroup ll = (ViewGroup) v;
                    WindowInsets retIn = insets;

                    for (int i = 0; i < ll.getChildCount(); i++) {
                        View child = ll.getChildAt(i);
                        if (child == mBackgroundImage) {
                            // this view should start behind status bar so we have to patch its  top position

                            WindowInsets copy = insets.replaceSystemWindowInsets(
                                    insets.getSystemWindowInsetLeft(),
                                    0,
                                    insets.getSystemWindowInsetRight(),
                                    insets.getSystemWindowInsetBottom()
                            );
                            retIn = child.dispatchApplyWindowInsets(copy);
                        } else {
                            // regular dispatch
                            retIn = child.dispatchApplyWindowInsets(insets);
                        }
                    }

                    // Returns the result of dispatching to the last child, so results from earlier
                    // children do not reach the caller; with no children, the original insets come
                    // back.
                    return retIn;
                } else {
                    // Views that are not groups pass the insets through unchanged.
                    return insets;
                }
            }
        });

        mLeftButton = new PurchaseButton(view.findViewById(R.id.leftPurchaseBtn));
        mCenterButton = new PurchaseButton(view.findViewById(R.id.centerPurchaseBtn));
        mRightButton = new PurchaseButton(view.findViewById(R.id.rightPurchaseBtn));

        mSingleButton = new PurchaseButton(view.findViewById(R.id.singlePurchaseBtn));

        mLoginLayout = view.findViewById(R.id.bottomLoginLayout);
        mLoginButton = view.findViewById(R.id.bottomLoginBtn);
        mLoginButton.setOnClickListener(this);

        mMoreProductsLayout = view.findViewById(R.id.moreProductsLayout);
        mMoreProductsSeparator = view.findViewById(R.id.moreProductsSeparator);
        mMoreProductsButton = view.findViewById(R.id.moreProductsBtn);
        mMoreProductsButton.setOnClickListener(this);
        List<MoreProductButton> moreBtns = new ArrayList<>();
        mMoreButtonsContentLayout = view.findViewById(R.id.moreProductsBuyButtonsLayout);
        // Every child of the content layout becomes a more-button, so adding a slot in the layout
        // adds a mapped position without any code change.
        for (int i = 0; i < mMoreButtonsContentLayout.getChildCount(); ++i) {
            View b=mMoreButtonsContentLayout.getChildAt(i);
            MoreProductButton moreProductButton = new MoreProductButton(b);
            moreBtns.add(moreProductButton);
        }
        mMoreButtons = moreBtns;

        mPrivacyButton = view.findViewById(R.id.bottomPrivacyBtn);
        mPrivacyButton.setOnClickListener(this);

        mGeneralTermsButton = view.findViewById(R.id.generalTermsBtn);
        mGeneralTermsButton.setOnClickListener(this);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a fragment shown as a dialog has a window to style; when getDialog returns null,
        // all the styling below is skipped.
        Dialog d = getDialog();
        if (d != null) {
            Window window = d.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // Forces the dialog window to fill the screen instead of wrapping its content.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                int flags = window.getDecorView().getSystemUiVisibility();
                // Drawing the background under the status bar and effectively making it transparent.
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                // Removing the light flag keeps the status bar icons light over the background
                // image, which is drawn behind the now transparent bar.
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                window.setStatusBarColor(Color.TRANSPARENT);
                window.getDecorView().setSystemUiVisibility(flags);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // If the arguments, the app state or its pdf places are missing, or the group id is
        // unknown, mIssue stays null and the dialog is dismissed below.
        Bundle bundle = getArguments();
        if(bundle!=null && App.get().getState() != null && App.get().getState().getPdfPlaces() != null){
            mGroup = App.get().getState().getPdfPlaces().findGroupById(bundle.getInt(EXTRA_GROUP_ID, -1));

            if (mGroup != null) {
                mIssue = mGroup.getDocumentById(bundle.getInt(EXTRA_DOCUMENT_ID, -1));
                if (mIssue == null) {
                    mIssue = mGroup.getLatestDoc();
                }

                // A child group is replaced by its parent, and the parent's document with the same
                // full release date is taken; if none matches, mIssue becomes null and the
                // dismissal below applies.
                if(mGroup.getParentGroupId() > 0){
                    mGroup = mGroup.getParentGroupOrSelf();
                    mIssue = mGroup.getDocumentByDate(mIssue.getReleaseDateFull());
                }
            }

        }

        // With nothing to sell, the dialog closes at once instead of showing empty buttons.
        if(mIssue == null) {
            dismiss();
            return;
        }

        // The policy may return a different issue, so mGroup is re-read from the result to keep
        // the group and the issue consistent.
        mIssue = FAZUserIssuesPolicy.getIssueToBuy(mIssue);
        mGroup = mIssue.getGroup();

        // An issue that is already accessible needs no paywall, so the dialog closes.
        if(mIssue.hasAccess()) {
            dismiss();
            return;
        }


        // Starts from the single layout; it switches only when the issue matches the first sorted
        // document and a multi-product config exists.
        mOnlySingleIssue = true;
        if ((mGroup.getDocuments() != null) && (mGroup.getDocuments().size() > 0)) {
            List<Issue> issues = new ArrayList<>(mGroup.getDocuments());
            Collections.sort(issues, Sort.Issues.BY_RELEASE_DATE);
            // The match uses the full release date rather than object identity, so a different
            // Issue instance with the same date also counts.
            if (issues.get(0).getReleaseDateFull().compareTo(mIssue.getReleaseDateFull()) == 0) {
                JSONObject jConfig = null;
                try {
                    // A missing or unparsable setting, or a group of none of the three kinds,
                    // leaves jConfig null; exceptions are swallowed and the single layout stays.
                    JSONObject jSettings = new JSONObject(App.get().getState().getP4PAppData().getSettings().getSetting("buyProducts", null));
                    if (FAZUserIssuesPolicy.isWOCHE(mGroup)) {
                        jConfig = jSettings.optJSONObject("WOCHE");
                    } else if (FAZUserIssuesPolicy.isFAS(mGroup)) {
                        jConfig = jSettings.optJSONObject("FAS");

                    } else if (FAZUserIssuesPolicy.isFAZ(mGroup)) {
                        jConfig = jSettings.optJSONObject("FAZ");
                    }
                } catch (Throwable e) {
                }




                // Examples: {"main":"SINGLE"} keeps the single layout; {"main":"X"}, {"left":"X"}
                // or any config with two or more keys switches to the product buttons; an empty
                // object keeps the single layout.
                if ((jConfig != null) && ((jConfig.length() > 1) || ((jConfig.length() == 1) && (!jConfig.has("main") || !jConfig.optString("main", SINGLE_PRODUCT_ID).equalsIgnoreCase(SINGLE_PRODUCT_ID))))) {
                    mOnlySingleIssue = false;
                }
            }
        }


        // Each of these events is handled in uiEvent, which ignores them while the fragment is not
        // added or is being removed.
        EV.register("evPayLibPurchaseSuccess", this);
        EV.register("evPayLibPurchaseFailed", this);
        EV.register("evPayLibPurchaseCancelled", this);
        EV.register("evPayLibPurchaseInitiated", this);
        EV.register("evExternalAboCheckStatusValid", this);
        EV.register("evExternalAboCheckStatusInvalid", this);
        EV.register("evExternalAboCheckStatusFailedToCheck", this);
        EV.register("EvAboFallbackStateUpdated", this);

        // Content is loaded only after mIssue, mGroup and mOnlySingleIssue are final, because the
        // buttons read them while drawing.
        reloadContent();
        updateLoginBtn();

        // Asks for a fresh inset pass so the listener set in onCreateView applies the status bar
        // handling to the filled layout.
        ViewCompat.requestApplyInsets(getView());

        FAZTrackingManager.get().trackView("Kaufen");


    }

    @Override
    protected boolean isPopupStyle() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The paywall is tracked once per fragment creation, while the page view in onResume is
        // tracked on every resume.
        FAZTrackingManager.get().trackPaywallShow();

    }

    private void reloadContent(){
        if (FAZUserIssuesPolicy.isWOCHE(mGroup)) {
            mBackgroundImage.setImageResource(R.drawable.buy_image_woche);
        } else if (FAZUserIssuesPolicy.isFAS(mGroup)) {
            mBackgroundImage.setImageResource(R.drawable.buy_image_fas);
        } else {
            mBackgroundImage.setImageResource(R.drawable.buy_image_faz);
        }

        // setProduct(null) hides a button, so only the single button can remain visible; if the
        // issue has no single purchase product, that button is hidden too.
        if(mOnlySingleIssue){
            mLeftButton.setProduct(null);
            mRightButton.setProduct(null);
            mCenterButton.setProduct(null);
            for(ProductButton mb: mMoreButtons){
                mb.setProduct(null);
            }

            AboProduct singleProduct=mIssue.getSinglePurchaseProduct();
            mSingleButton.setProduct(singleProduct);

        } else{
            mSingleButton.setProduct(null);

            // find products to display
            JSONObject jConfig = null;
            try {
                // Reads the same setting and uses the same group-kind key selection as onResume.
                JSONObject jSettings = new JSONObject(App.get().getState().getP4PAppData().getSettings().getSetting("buyProducts", null));

                if(FAZUserIssuesPolicy.isWOCHE(mGroup)) {
                    jConfig = jSettings.optJSONObject("WOCHE");
                } else if(FAZUserIssuesPolicy.isFAS(mGroup)) {
                    jConfig = jSettings.optJSONObject("FAS");
                } else if(FAZUserIssuesPolicy.isFAZ(mGroup)) {
                    jConfig = jSettings.optJSONObject("FAZ");
                }
            } catch (Throwable e) {
            }




            Vector<BundleProduct> bundleProducts=App.get().getState().getBundleProducts().getAllProducts();
            List<AboProduct> relevantProducts=new ArrayList<>();
            // Takes products from the parent group, or from the group itself, and iterates over a
            // copy so removal does not break the loop; only periods above one day are kept.
            relevantProducts.addAll(mGroup.getParentGroupOrSelf().getProducts());
            for(AboProduct prod: new ArrayList<>(relevantProducts)){
                if(prod.getSubscribtionPeriod()<=1)
                    relevantProducts.remove(prod);
            }
            // The issue's own single purchase product is appended last, so it is the only entry
            // with a period of one or less.
            AboProduct singlePurchaseProd=mIssue.getSinglePurchaseProduct();
            if(singlePurchaseProd!=null)
                relevantProducts.add(singlePurchaseProd);

            if(jConfig!=null && jConfig.length()>0) {
                // optString returns "" for a missing key, which findProduct turns into null, and
                // that hides the matching button.
                AboProduct left = findProduct(jConfig.optString("left"), relevantProducts, bundleProducts);
                mLeftButton.setProduct(left);
                AboProduct right = findProduct(jConfig.optString("right"), relevantProducts, bundleProducts);
                mRightButton.setProduct(right);
                AboProduct center = findProduct(jConfig.optString("main"), relevantProducts, bundleProducts);
                mCenterButton.setProduct(center);

                // Example: "more": ["A","B"] with three slots gives slot 0 product A and slot 1
                // product B; slot 2 is hidden because position 2 is past the array length.
                JSONArray moreProductArray = jConfig.optJSONArray("more");
                for (ProductButton moreProductBtn : mMoreButtons) {
                    int pos = mMoreButtons.indexOf(moreProductBtn);
                    if (moreProductArray != null && pos >= 0 && pos < moreProductArray.length()) {
                        AboProduct moreProduct = findProduct(moreProductArray.optString(pos), relevantProducts, bundleProducts);
                        moreProductBtn.setProduct(moreProduct);
                    } else {
                        moreProductBtn.setProduct(null);
                    }
                }
            }
            else{
                //default case : single left, the remaining buttons get products by their position in the more list
                AboProduct singleProductObj= findProduct(SINGLE_PRODUCT_ID,relevantProducts,bundleProducts);
                // relevantProducts holds only multi-day products plus the issue's single purchase
                // product, so this finds that product when it has period 1 and is available;
                // otherwise the lookup falls through to id matching.
                mLeftButton.setProduct(singleProductObj);

                List<ProductButton> mbuttons=new ArrayList<>();
                mbuttons.add(mCenterButton);
                mbuttons.add(mRightButton);
                mbuttons.addAll(mMoreButtons);
                for (ProductButton moreProductBtn : mbuttons) {
                    int pos = mMoreButtons.indexOf(moreProductBtn);
                    if (pos >= 0 && pos < relevantProducts.size()) {
                        moreProductBtn.setProduct((relevantProducts.get(pos)));
                    } else {
                        moreProductBtn.setProduct(null);
                    }
                }

            }
        }



        // Must run after every setProduct call, since the more section is shown only when some
        // more-button received a product; enabling clears any disabled state left by an earlier
        // purchase start.
        updateMoreButtons();
        enableAllButtons();
    }



    /**
     * Resolution order: an empty id gives null; SINGLE gives the first available one-day product
     * in list order; then bundles are checked, then abo products, each matched case-insensitively
     * by product id; no match gives null.
     */
    private AboProduct findProduct(@NonNull String id,List<AboProduct> aboProducts,List<BundleProduct> bundleProducts) {
        if (id.length() == 0) {
            return null;
        }

        // When no one-day product is available, "SINGLE" continues into the id matching below.
        if (id.equals(SINGLE_PRODUCT_ID)) {
            for (AboProduct p : aboProducts) {
                if ((p.getSubscribtionPeriod()==1) && p.isAvailable()) {
                    // take first available
                    return p;
                }
            }
        }

        //use bundles in priority
        for(BundleProduct bp: bundleProducts){

            // When a bundle and an abo product share an id, the bundle is returned.
            if (bp.getProductId().equalsIgnoreCase(id))
                return bp;
        }

        for (AboProduct p : aboProducts) {
            if (p.getProductId().equalsIgnoreCase(id)) {
                return p;
            }
        }

        return null;
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseBtn) {
            dismiss();
        } else if (v == mLoginButton) {
            getPopupProvider().showLoginFragment(true);
        } else if (v == mMoreProductsButton) {
            // The expanded state is stored as the button's activated flag; expanded shows the
            // extra buttons and hides the separator, and collapsed does the reverse.
            mMoreProductsButton.setActivated(!mMoreProductsButton.isActivated());
            if (mMoreProductsButton.isActivated()) {
                mMoreButtonsContentLayout.setVisibility(View.VISIBLE);
                mMoreProductsSeparator.setVisibility(View.GONE);
            } else {
                mMoreButtonsContentLayout.setVisibility(View.GONE);
                mMoreProductsSeparator.setVisibility(View.VISIBLE);
            }
        } else if (v == mPrivacyButton) {
            getPopupProvider().showInappWebView("popupDataPrivacy", null, "Kaufen/Datenschutz", true);
            FAZTrackingManager.get().trackPaywallDatenshutz();
        }else if (v == mGeneralTermsButton) {
            // optString returns "" when the parameter is missing, and that empty string is passed
            // on as the url.
            String url = App.get().getState().getP4PAppData().getParameters().optString("generalTermsUrl");
            getPopupProvider().showInappWebView(url, null, "Kaufen/Allgemeine Geschäftsbedingungen", true);
            FAZTrackingManager.get().trackPaywallNutzungs();
        }
    }

    /**
     * Hides the login row when free mode, auto login or a valid external abo applies, and shows it
     * otherwise; it is run again after each subscription-check event.
     */
    private void updateLoginBtn() {
        boolean hasGoodAltIdLogin = FAZApp.get().getAccessPolicy().isFreeMode();
        boolean isLoggedIn = FAZApp.get().getAccessPolicy().isAutoLogin();

        ExternalAbo abo=App.get().getAccessPolicy().getFirstValidExternalAbo();
        boolean hasValidAbo=abo!=null && abo.isValid();

        if (hasGoodAltIdLogin || isLoggedIn || hasValidAbo) {
            mLoginLayout.setVisibility(View.GONE);
        } else {
            mLoginLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateMoreButtons() {
        // Each reload starts with the more section collapsed.
        mMoreProductsButton.setActivated(false);
        boolean hasMoreProducts = false;
        // Visibility depends only on whether at least one more-button received a non-null product.
        for (ProductButton product : mMoreButtons) {
            if (product.getProduct() != null) {
                hasMoreProducts = true;
                break;
            }
        }
        if (hasMoreProducts) {
            mMoreProductsLayout.setVisibility(View.VISIBLE);
        } else {
            mMoreProductsLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Called when a purchase starts, so that no second purchase can begin; enableAllButtons
     * reverses it on cancel, failure, success or reload.
     */
    private void disableAllButtons() {
        mLeftButton.setEnabled(false);
        mCenterButton.setEnabled(false);
        mRightButton.setEnabled(false);
        for (ProductButton b : mMoreButtons) {
            b.setEnabled(false);
        }
    }

    private void enableAllButtons() {
        mLeftButton.setEnabled(true);
        mCenterButton.setEnabled(true);
        mRightButton.setEnabled(true);
        for (ProductButton b : mMoreButtons) {
            b.setEnabled(true);
        }
    }


    /**
     * Maps the period in days: 1, 7, 30, 90 and 365 map to fixed strings, and any other value, for
     * example 14, is formatted into the general string as a number.
     */
    protected String getDurationText(@NonNull AboProduct product) {
        String text;

        switch (product.getSubscribtionPeriod()) {
            case 1:
                text = getString(R.string.buy_period_day);
                break;
            case 7:
                text = getString(R.string.buy_period_week);
                break;
            case 30:
                text = getString(R.string.buy_period_month);
                break;
            case 90:
                text = getString(R.string.buy_period_quarter);
                break;
            case 365:
                text = getString(R.string.buy_period_year);
                break;
            default:
                text = getString(R.string.buy_period_general, product.getSubscribtionPeriod());
        }

        return text;
    }

    protected String getGroupNameText(@NonNull Group group, @NonNull AboProduct product) {
        String text = "";

        // One-day products get no group prefix, so a title built as group + " " + duration reduces
        // to the duration alone after trim.
        if (product.getSubscribtionPeriod() == 1) {
            text = "";
        } else if (product instanceof BundleProduct) {
            text = getString(R.string.buy_bundle);
        } else if (FAZUserIssuesPolicy.isWOCHE(group)) {
            text = getString(R.string.premium_group_woche);
        } else {
            text = FAZUserIssuesPolicy.displayGroupName(group);
        }

        return text;
    }

    @Override
    public boolean uiEvent(String cmd, Object param) {
        // Events that arrive after the fragment is detached or while it is being removed are
        // ignored and reported as not handled.
        if ((!isAdded()) || isRemoving()) {
            return false;
        }

        if (cmd.equalsIgnoreCase("evPayLibPurchaseInitiated")) {
            disableAllButtons();
        } else if (cmd.equalsIgnoreCase("evPayLibPurchaseCancelled") || cmd.equalsIgnoreCase("evPayLibPurchaseFailed")) {
            enableAllButtons();
        } else if (cmd.equalsIgnoreCase("evPayLibPurchaseSuccess")) {
            if (param instanceof PurchaseTag) {

                PurchaseTag tag = (PurchaseTag) param;
                Issue issue=tag.mDoc;
                // The purchased document is added to the user's issues before tracking and
                // closing, so access checks elsewhere see it right away.
                if(issue!=null)
                    App.get().getUserIssuesPolicy().addUserIssues(false,issue);

                FAZTrackingManager.get().trackPayment(tag,issue, "Paywall");

                enableAllButtons();
                dismiss();
            }
        } else if (cmd.equals("evExternalAboCheckStatusValid") || cmd.equals("evExternalAboCheckStatusInvalid") || cmd.equals("evExternalAboCheckStatusFailedToCheck") || cmd.equals("EvAboFallbackStateUpdated")) {
            // A new check result can change the login state or unlock the issue, so the login row
            // is refreshed and the dialog closes once access exists.
            updateLoginBtn();

            // if with new credentias the document is available, automatically close the fragment
            if(mIssue != null && mIssue.hasAccess()) {
                dismiss();
            }
        }
        return true;
    }









    /**
     * A large purchase tile that shows the price as the text of its separate price view mButton.
     */
    private final class PurchaseButton extends ProductButton {
        PurchaseButton(View v) {
            super(v);
        }

        @Override
        protected void updateContent() {
            // Formats the issue's full release date as dd.MM.yyyy in GMT for the single-issue
            // descriptions.
            String dateText = new SimpleGMTDateFormat("dd.MM.yyyy", Locale.getDefault()).format(mIssue.getReleaseDateFull());
            if (FAZUserIssuesPolicy.isFAZ(mGroup)) {
                if (mProduct.getSubscribtionPeriod() == 1) {
                    mInfoTextView.setText(getString(R.string.buy_single_product_description, dateText));
                } else {
                    mInfoTextView.setText(R.string.buy_product_description);
                }
            } else if (FAZUserIssuesPolicy.isFAS(mGroup)) {
                if (mProduct.getSubscribtionPeriod() == 1) {
                    mInfoTextView.setText(getString(R.string.buy_single_fas_description, dateText));
                } else {
                    mInfoTextView.setText(R.string.buy_fas_product_description);
                }
            } else if (FAZUserIssuesPolicy.isWOCHE(mGroup)) {
                if (mProduct.getSubscribtionPeriod() == 1) {
                    mInfoTextView.setText(getString(R.string.buy_single_woche_description, dateText));
                } else {
                    mInfoTextView.setText(R.string.buy_woche_product_description);
                }
            } else if(FAZUserIssuesPolicy.isFAQ(mGroup)) {
                if (mProduct.getSubscribtionPeriod() == 1) {
                    mInfoTextView.setText(getString(R.string.buy_single_faq_description, dateText));
                }
            }

            // trim removes the leading space when the group name text is empty.
            String title = getGroupNameText(mGroup, mProduct) + " " + getDurationText(mProduct);
            title = title.trim();
            mTitleTextView.setText(title);
        }

        @Override
        protected void updatePrice() {
            // A null price or "--" means the price has not loaded yet; the spinner stays until
            // evAboProductSkuLoadingDone calls updatePrice again.
            if (mProduct.getPrice() == null || mProduct.getPrice().equals("--")) {
                mLoadingView.setVisibility(View.VISIBLE);
                mButton.setText(null);
            } else {
                mLoadingView.setVisibility(View.INVISIBLE);
                mButton.setText(mProduct.getPrice());
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            mTitleTextView.setEnabled(enabled);
            mInfoTextView.setEnabled(enabled);
            mButton.setEnabled(enabled);
        }
    }

    /**
     * A compact row that shows its price in the info text; setEnabled changes only the title and
     * info views.
     */
    private final class MoreProductButton extends ProductButton {

        MoreProductButton(View v) {
            super(v);
        }

        @Override
        protected void updateContent() {
            String title = getGroupNameText(mGroup, mProduct) + " " + getDurationText(mProduct);
            title = title.trim();
            mTitleTextView.setText(title);
        }

        @Override
        protected void updatePrice() {
            if (mProduct.getPrice() == null || mProduct.getPrice().equals("--")) {
                mLoadingView.setVisibility(View.VISIBLE);
                mInfoTextView.setText(null);
            } else {
                mLoadingView.setVisibility(View.INVISIBLE);
                mInfoTextView.setText(mProduct.getPrice());
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            mTitleTextView.setEnabled(enabled);
            mInfoTextView.setEnabled(enabled);
        }
    }

    /**
     * Base wrapper that binds one layout view to one product; subclasses decide how content, price
     * and enabled state are shown.
     */
    private abstract class ProductButton implements View.OnClickListener, EvReceiver {

        View mView;
        TextView mTitleTextView;
        TextView mInfoTextView;
        TextView mButton;
        View mLoadingView;
        AboProduct mProduct;

        ProductButton(View v) {
            mView = v;
            // Only clickable views get the listener, and mButton may be missing from a layout,
            // hence the null check before wiring it.
            if (mView.isClickable()) {
                mView.setOnClickListener(this);
            }

            mTitleTextView = mView.findViewById(R.id.groupNameTextView);
            mInfoTextView = mView.findViewById(R.id.infoTextView);
            mButton = mView.findViewById(R.id.packagePriceTextView);
            if (mButton != null) {
                if (mButton.isClickable()) {
                    mButton.setOnClickListener(this);
                }
            }

            mLoadingView = mView.findViewById(R.id.packagePriceLoadingView);

            // Each wrapper registers for price loading so it can redraw its price when a loadPrice
            // request completes.
            EV.register("evAboProductSkuLoadingDone", this);
        }

        AboProduct getProduct() {
            return mProduct;
        }

        @Override
        public void onClick(View v) {
            if (v == mView || v == mButton) {
                // Starts from mIssue; for a bundle, any group carrying the same product id whose
                // latest document is newer replaces it, so the newest covered document is bought.
                Issue docToBuy=mIssue;
                if(mProduct instanceof BundleProduct){
                    // pick the newest issue among the groups covered by the bundle
                    for(Group g:FAZApp.get().getState().getPdfPlaces().getGroups()){
                        if(g.hasProduct(mProduct.getProductId())){
                            Issue pg=g.getLatestDoc();
                            if(pg!=null && pg.getReleaseDateFull().after(docToBuy.getReleaseDateFull()))
                                docToBuy=pg;
                        }
                    }
                }
                App.get().getAccessPolicy().purchase(mProduct, docToBuy);

                // Tracking receives the same product and document that were passed to purchase.
                FAZTrackingManager.get().trackPaywallBuyClick(mProduct, docToBuy, "Paywall");
            }
        }

        void setProduct(@Nullable AboProduct product) {
            mProduct = product;

            // A null product hides the whole view; reloadContent relies on this to show only the
            // configured buttons.
            if (product == null) {
                mView.setVisibility(View.GONE);
            } else {
                mView.setVisibility(View.VISIBLE);

                // A price load is requested when the sku or the price is missing; content and
                // price are drawn at once, with the spinner showing until the load event arrives.
                if ((mProduct.getSku() == null) || (mProduct.getPrice() == null) || mProduct.getPrice().equalsIgnoreCase("--")) {
                    mProduct.loadPrice();
                }
                updateContent();
                updatePrice();
            }
        }

        @Override
        public boolean uiEvent(String cmd, Object param) {
            if ((!isAdded()) || isRemoving()) {
                return false;
            }

            if (cmd.equalsIgnoreCase("evAboProductSkuLoadingDone")) {
                // Only the event for this button's product id, compared exactly, applies; the
                // loaded instance replaces mProduct so later reads see its price.
                if ((param instanceof AboProduct) && (mProduct != null)) {
                    AboProduct p = (AboProduct) param;
                    if (p.getProductId().equals(mProduct.getProductId())) {
                        mProduct = p;
                        updatePrice();
                    }
                }
            }


            // Any other event is also reported as handled while the fragment is attached.
            return true;
        }


        public abstract void setEnabled(boolean enabled);

        protected abstract void updateContent();

        protected abstract void updatePrice();
    }
}

/*
 * Pins the rules PurchaseVerifier and BillingManager rely on, without the purchase UI. Saving
 * stores a pair as given, but a stored pair counts only once its signature verifies. Empty data,
 * an empty signature and a key that does not decode are all refused. The last test taps buy before
 * billing has connected and expects the retry toast.
 */
package billing;

import static billing.BillingManagerTest.UNSIGNED_JSON;
import static billing.BillingManagerTest.UNSIGNED_SIG;
import static billing.BillingManagerTest.enableBarService;
import static billing.BillingManagerTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the purchase jobs rest on: what counts as a stored purchase, and a buy tap before billing is ready. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

  @Test
  public void storedPurchaseCountsOnlyWhenItVerifies() {
    Context app = RuntimeEnvironment.getApplication();
    SharedPreferences stored = app.getSharedPreferences(app.getString(R.string.storedPreferences2), Context.MODE_PRIVATE);
    // savePurchase writes the pair under json and id even though it does not verify.
    // isPurchaseStored checks the signature, so it still returns false.
    PurchaseVerifier.savePurchase(app, UNSIGNED_JSON, UNSIGNED_SIG);
    assertEquals(UNSIGNED_JSON, stored.getString("json", null));
    assertFalse(PurchaseVerifier.isPurchaseStored(app));
    // A missing signature leaves the stored purchase as it was; clearing removes it.
    PurchaseVerifier.savePurchase(app, "{}", null);
    assertEquals(UNSIGNED_JSON, stored.getString("json", null));
    PurchaseVerifier.clearPurchase(app);
    assertFalse(stored.contains("json") || stored.contains("id"));
  }

  @Test
  public void missingDataOrAnUndecodableKeyNeverVerifies() throws IOException {
    Context app = RuntimeEnvironment.getApplication();
    // This key decodes, unlike "MA" below, so the empty data is refused on its own account rather
    // than because of the key.
    String keyPart = "M" + app.getString(R.string.verify8) + "A";
    assertFalse(PurchaseVerifier.verifyPurchaseData(keyPart, "", UNSIGNED_SIG));
    assertFalse(PurchaseVerifier.verifyStoredPurchase(null, keyPart));
    SharedPreferences noSignature = app.getSharedPreferences("rules", Context.MODE_PRIVATE);
    noSignature.edit().putString("json", UNSIGNED_JSON).putString("id", "").commit();
    assertFalse(PurchaseVerifier.verifyStoredPurchase(noSignature, keyPart));
    try {
      // A key that does not decode surfaces as an IOException, not as a false result.
      PurchaseVerifier.verifyPurchaseData("MA", UNSIGNED_JSON, UNSIGNED_SIG);
      fail("a key that does not decode must not pass");
    } catch (IOException expected) {
      // verifyStoredPurchase and BillingManager count this as unverified.
    }
  }

  @Test
  public void buyBeforeTheFirstConnectionAsksToRetry() {
    enableBarService();
    // Only create() runs, so billing has not connected when the buy is launched. idle() then lets
    // the failure post its toast.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
    main.getBillingManager().launchProPurchase("pro_version", "inapp");
    idle();
    assertEquals("An error occurred. Please try again in a few minutes.", ShadowToast.getTextOfLatestToast());
  }
}

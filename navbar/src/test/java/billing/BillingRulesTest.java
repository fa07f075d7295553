package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import nu.taltatia.bar.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The billing rules: the stand-in answers unpaid, and an unsigned purchase never counts as pro. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

  /** Plain host themed like the app. */
  public static class Host extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      setTheme(R.style.AppTheme);
      super.onCreate(savedInstanceState);
    }
  }

  /** Records what BillingManager reports. */
  private static class Recorder implements BillingManager.PurchaseListener {
    int proPurchased;
    int changed;
    List<Purchase> last;

    @Override
    public void onProPurchased() {
      proPurchased++;
    }

    @Override
    public void onPurchasesChanged(List<Purchase> purchases) {
      changed++;
      last = new ArrayList<>(purchases);
    }
  }

  @After
  public void reset() {
    BillingClient.setTestPurchase(null);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void unpaidByDefault() {
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    Recorder recorder = new Recorder();
    BillingManager manager = new BillingManager(host, recorder);
    idle();
    assertEquals(BillingClient.BillingResponseCode.OK, manager.getResponseCode());
    // The first connection queried the owned purchases: none.
    assertEquals(1, recorder.changed);
    assertTrue(recorder.last.isEmpty());

    // A purchase flow that no test completes buys nothing.
    manager.launchProPurchase("pro_version", "inapp");
    idle();
    assertEquals(0, recorder.proPurchased);
    assertFalse(PurchaseVerifier.isPurchaseStored(host));
    manager.endConnection();
  }

  @Test
  public void unsignedPurchaseIsRejected() throws Exception {
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    Recorder recorder = new Recorder();
    BillingManager manager = new BillingManager(host, recorder);
    idle();
    BillingClient.setTestPurchase(new Purchase(
        "{\"productId\":\"pro_version\",\"purchaseToken\":\"token\"}", "bm90IGEgc2lnbmF0dXJl"));
    manager.launchProPurchase("pro_version", "inapp");
    idle();
    // The flow completed, but the signature does not verify, so nothing counts as bought.
    assertEquals(0, recorder.proPurchased);
    assertTrue(recorder.last.isEmpty());

    PurchaseVerifier.savePurchase(host, "{\"productId\":\"pro_version\"}", "bm90IGEgc2lnbmF0dXJl");
    assertFalse(PurchaseVerifier.isPurchaseStored(host));
    PurchaseVerifier.clearPurchase(host);
    manager.endConnection();
  }

  @Test
  public void proDialogShowsBuyButton() {
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    ProVersionFragment dialog = new ProVersionFragment();
    dialog.show(host.getSupportFragmentManager(), "dialog");
    idle();
    AppCompatButton buy = dialog.requireView().findViewById(R.id.btn_buy);
    assertNotNull(buy);
    // Outside MainActivity the tap does nothing.
    buy.performClick();
    idle();
  }
}

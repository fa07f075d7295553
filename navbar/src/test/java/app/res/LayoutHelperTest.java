package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The placement rules of the draggable ("float") bar: kept on screen, snapped to the nearer edge, and put back at
 * its stored position. The service selects this variant only when id_flutter is "nu.taltatia.float".
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutHelperTest {

  @Test
  public void dragIsKeptOnScreenSnapsToNearerEdgeAndIsRestored() {
    Context app = RuntimeEnvironment.getApplication();
    DisplayMetrics dm = app.getResources().getDisplayMetrics();
    LayoutHelper helper = new LayoutHelper();
    ViewGroup.LayoutParams bar = new ViewGroup.LayoutParams(100, 20);
    WindowManager.LayoutParams win = new WindowManager.LayoutParams();
    win.x = -50;
    win.y = dm.heightPixels - 10;
    assertTrue(helper.needsWindowUpdate(win, bar, app));
    assertEquals(0, win.x);
    assertEquals(dm.heightPixels - 20, win.y);
    win.y = dm.heightPixels / 2 + 10;
    helper.snapToEdge(win, bar, app);
    assertEquals(dm.heightPixels - 20, win.y);
    WindowManager.LayoutParams restored = new WindowManager.LayoutParams();
    helper.alignToOrientation(restored, bar, app);
    assertEquals(win.x, restored.x);
    assertEquals(win.y, restored.y);
  }
}

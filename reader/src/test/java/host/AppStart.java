package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import stubs.contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's start of the reader (not a test of it): starts the stand-in content server (stubs.contentserver,
 * -Dcontentserver.port, default any free port; -Dcontentserver.data=DIR, default its sample data) and points the
 * app's settings at it (system properties reader.base.url, reader.p4plife.url), then boots the app from its
 * manifest under Robolectric,
 * launches the launcher activity (or -Dstart.activity=CLASS, or -Dstart.intent=INTENT_URI), follows the
 * activities it starts, lets the main looper run, prints the visible screen as a view tree and writes a PNG
 * (-Dstart.png, default target/screen.png). Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

  /** Runs before Robolectric creates the app (that is done for each test), so the app's Consts see the server. */
  @BeforeClass
  public static void startContentServer() throws Exception {
    String data = System.getProperty("contentserver.data", "");
    ContentServer.start(Integer.getInteger("contentserver.port", 0),
        data.isEmpty() ? ContentServer.sampleDataDir() : new File(data));
    // the server answers https too, with a certificate of its own that the JVM's default trust is pointed at
    System.setProperty("javax.net.ssl.trustStore", ContentServer.trustStore().getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "contentserver");
    System.setProperty("reader.base.url", ContentServer.baseUrl());
    System.setProperty("reader.p4plife.url", ContentServer.baseUrl() + "/p4plife/");
    System.out.println("== content server: " + ContentServer.baseUrl());
  }

  @AfterClass
  public static void stopContentServer() {
    ContentServer.stop();
  }

  /** Posts the form to the content server's path (as another install of the app does); asks for 200, returns the answer. */
  public static String postToContentServer(String path, String form) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(ContentServer.baseUrl() + path).openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = c.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, c.getResponseCode());
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void start() throws Exception {
    Activity activity = launch(startIntent());
    System.out.println("== screen of " + activity.getClass().getName());
    print(activity.getWindow().getDecorView(), "");
    File png = new File(System.getProperty("start.png", "target/screen.png"));
    writePng(activity, png);
    System.out.println("== picture: " + png.getAbsolutePath());
  }

  public static Intent startIntent() throws Exception {
    String uri = System.getProperty("start.intent", "");
    String cls = System.getProperty("start.activity", "");
    if (!uri.isEmpty()) return Intent.parseUri(uri, 0);
    if (!cls.isEmpty()) return new Intent().setClassName(RuntimeEnvironment.getApplication(), cls);
    return RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
  }

  /** Launches the app from its launcher as a returning user: the onboarding is behind. */
  public static Activity launchReturningUser() throws Exception {
    com.obnomex.app.FAZApp.get().setOnboardingShown();
    return launch(startIntent());
  }

  /** Starts the intent's activity, then each activity it starts in turn, as the system would. */
  @SuppressWarnings("unchecked")
  public static Activity launch(Intent intent) throws Exception {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    // external storage is there, as on a device
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    bindMediaBrowserServices();
    startInitializationProvider();
    Activity top = null;
    for (int i = 0; i < 10 && intent != null; i++) {
      Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      top = Robolectric.buildActivity(cls, intent).setup().visible().get();
      runLooper(Long.getLong("start.seconds", 15));
      intent = app.getNextStartedActivity();
      while (intent != null && intent.getComponent() == null) intent = app.getNextStartedActivity();
      if (intent != null && !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) intent = null;
    }
    return top;
  }

  /** The bound services, held as the system holds a bound service (their binders hold them only weakly). */
  static final java.util.List<android.app.Service> boundServices = new java.util.ArrayList<>();

  private static boolean sInitialized;

  /** As the app's start on a device does, androidx.startup's provider (from the manifest) runs its initializers (WorkManager). */
  static void startInitializationProvider() {
    if (sInitialized) return;
    sInitialized = true;
    Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
        RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
  }

  /** As the system does, a bindService to the app's media browser services reaches their real binder. */
  @SuppressWarnings("unchecked")
  public static void bindMediaBrowserServices() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    if (lifecycleApp != app) {
      lifecycleApp = app;
      liveActivities.clear();
      sessionMetadata.clear();
      app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity a, android.os.Bundle b) { liveActivities.add(a); }
        @Override public void onActivityDestroyed(Activity a) { liveActivities.remove(a); }
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityResumed(Activity a) {}
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) {}
      });
    }
    Intent filter = new Intent("android.media.browse.MediaBrowserService").setPackage(app.getPackageName());
    for (android.content.pm.ResolveInfo r : app.getPackageManager().queryIntentServices(filter, 0)) {
      android.content.ComponentName cn = new android.content.ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
      // one instance of a service per app, as the system keeps it while it is bound
      android.app.Service service = boundServices.stream().filter(s -> s.getApplication() == app
          && s.getClass().getName().equals(cn.getClassName())).findFirst().orElse(null);
      if (service == null) {
        service = Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(cn.getClassName()), filter).create().get();
        boundServices.add(service);
        routeMediaSessions(service);
      }
      shadowOf(app).setComponentNameAndServiceForBindService(cn, service.onBind(new Intent(filter).setComponent(cn)));
    }
  }

  /**
   * As the system's media session service does, the commands of a media session's controllers (play, pause,
   * playFromMediaId, seekTo, ...) reach the session's callback: Robolectric's session service answers nothing.
   */
  static void routeMediaSessions(android.app.Service service) throws Exception {
    for (Class<?> c = service.getClass(); c != null; c = c.getSuperclass()) {
      for (java.lang.reflect.Field f : c.getDeclaredFields()) {
        if (f.getType() != android.support.v4.media.session.MediaSessionCompat.class) continue;
        f.setAccessible(true);
        android.support.v4.media.session.MediaSessionCompat compat = (android.support.v4.media.session.MediaSessionCompat) f.get(service);
        if (compat == null) continue;
        android.media.session.MediaSession session = (android.media.session.MediaSession) compat.getMediaSession();
        Object callback = field(android.media.session.MediaSession.class, session, "mCbStub");
        Object system = field(android.media.session.MediaSession.Token.class, session.getSessionToken(), "mBinder");
        Object routed = java.lang.reflect.Proxy.newProxyInstance(android.media.session.ISessionController.class.getClassLoader(),
            new Class<?>[] {android.media.session.ISessionController.class}, (proxy, m, args) -> {
              String on = "on" + Character.toUpperCase(m.getName().charAt(0)) + m.getName().substring(1);
              if (m.getName().startsWith("send")) on = "on" + m.getName().substring(4);
              if (m.getName().equals("sendMediaButton")) {
                ((android.media.session.ISessionCallback) callback).onMediaButton((String) args[0], android.os.Process.myPid(),
                    android.os.Process.myUid(), new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (android.os.Parcelable) args[1]), 0, null);
                return true;
              }
              for (java.lang.reflect.Method cb : android.media.session.ISessionCallback.class.getMethods()) {
                if (args != null && cb.getName().equals(on) && cb.getParameterCount() == args.length + 2) {
                  Object[] a = new Object[args.length + 2];
                  a[0] = args[0];
                  a[1] = android.os.Process.myPid();
                  a[2] = android.os.Process.myUid();
                  System.arraycopy(args, 1, a, 3, args.length - 1);
                  return cb.invoke(callback, a);
                }
              }
              return m.invoke(system, args);
            });
        Object systemSession = field(android.media.session.MediaSession.class, session, "mBinder");
        setField(android.media.session.MediaSession.class, session, "mBinder", java.lang.reflect.Proxy.newProxyInstance(
            android.media.session.ISession.class.getClassLoader(), new Class<?>[] {android.media.session.ISession.class},
            (proxy, m, args) -> {
              Object result = m.invoke(systemSession, args);
              if (m.getName().equals("setMetadata")) {
                sessionMetadata.put(compat, (android.media.MediaMetadata) args[0]);
                for (android.media.session.MediaController controller : controllersOf(compat)) {
                  shadowOf(controller).setMetadata((android.media.MediaMetadata) args[0]);
                  shadowOf(controller).executeOnMetadataChanged((android.media.MediaMetadata) args[0]);
                }
              }
              return result;
            }));
        setField(android.media.session.MediaSession.Token.class, session.getSessionToken(), "mBinder", routed);
        setField(android.media.session.MediaController.class, session.getController(), "mSessionBinder", routed);
        setField(android.media.session.MediaController.class, compat.getController().getMediaController(), "mSessionBinder", routed);
      }
    }
  }

  /** The current metadata of each session, which the system hands to a controller made later. */
  private static final java.util.Map<android.support.v4.media.session.MediaSessionCompat, android.media.MediaMetadata> sessionMetadata =
      new java.util.IdentityHashMap<>();

  /** As the system's session answers a controller connected later, each controller gets its session's current metadata. */
  private static void handSessionMetadata() {
    for (java.util.Map.Entry<android.support.v4.media.session.MediaSessionCompat, android.media.MediaMetadata> e : sessionMetadata.entrySet()) {
      for (android.media.session.MediaController controller : controllersOf(e.getKey())) {
        if (controller.getMetadata() != e.getValue()) {
          shadowOf(controller).setMetadata(e.getValue());
          shadowOf(controller).executeOnMetadataChanged(e.getValue());
        }
      }
    }
  }

  private static final java.util.List<Activity> liveActivities = new java.util.ArrayList<>();
  private static android.app.Application lifecycleApp;

  /** The session's own controllers and those of the live activities connected to it. */
  private static java.util.List<android.media.session.MediaController> controllersOf(
      android.support.v4.media.session.MediaSessionCompat compat) {
    java.util.List<android.media.session.MediaController> controllers = new java.util.ArrayList<>();
    controllers.add(((android.media.session.MediaSession) compat.getMediaSession()).getController());
    controllers.add((android.media.session.MediaController) compat.getController().getMediaController());
    for (Activity activity : liveActivities) {
      android.support.v4.media.session.MediaControllerCompat c =
          android.support.v4.media.session.MediaControllerCompat.getMediaController(activity);
      if (c != null && c.getSessionToken().equals(compat.getSessionToken())) {
        controllers.add((android.media.session.MediaController) c.getMediaController());
      }
    }
    return controllers;
  }

  private static Object field(Class<?> c, Object o, String name) throws Exception {
    java.lang.reflect.Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  private static void setField(Class<?> c, Object o, String name, Object value) throws Exception {
    java.lang.reflect.Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, value);
  }

  private static final java.util.Set<Intent> deliveredServiceStarts =
      java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

  /** The app's started services that are not media browser services, held as the system does until they stop themselves. */
  static final java.util.Map<String, android.app.Service> startedServices = new java.util.HashMap<>();

  /**
   * As the system does, a startService to a bound service reaches its onStartCommand (the latest bound one); one to
   * another service of the app's manifest creates it (again once it stopped itself) and reaches its onStartCommand.
   */
  @SuppressWarnings("unchecked")
  static void deliverStartedServices() {
    for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
      for (int i = boundServices.size() - 1; i >= 0 && intent.getComponent() != null; i--) {
        android.app.Service service = boundServices.get(i);
        if (intent.getComponent().getClassName().equals(service.getClass().getName()) && deliveredServiceStarts.add(intent)) {
          service.onStartCommand(intent, 0, deliveredServiceStarts.size());
          break;
        }
      }
      if (intent.getComponent() == null || deliveredServiceStarts.contains(intent)
          || RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0) == null) continue;
      try {
        Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
        if (androidx.media.MediaBrowserServiceCompat.class.isAssignableFrom(cls)) continue;
        android.app.Service service = startedServices.get(cls.getName());
        if (service == null || shadowOf(service).isStoppedBySelf() || service.getApplication() != RuntimeEnvironment.getApplication()) {
          service = Robolectric.buildService(cls, intent).create().get();
          startedServices.put(cls.getName(), service);
        }
        deliveredServiceStarts.add(intent);
        service.onStartCommand(intent, 0, deliveredServiceStarts.size());
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Lets the main looper run for the given seconds of real time, in steps of 100 ms of its clock, so that
   * what the app's background threads (the content server's answers) post to it is run as it arrives.
   */
  public static void runLooper(long seconds) throws InterruptedException {
    long end = System.currentTimeMillis() + seconds * 1000;
    while (System.currentTimeMillis() < end) {
      step();
    }
  }

  /**
   * One step of the looper: the services the app started, 100 ms of its clock, the sessions' metadata to controllers
   * connected since, a little real time for the server.
   */
  private static void step() throws InterruptedException {
    deliverStartedServices();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    handSessionMetadata();
    Thread.sleep(20);
  }

  /**
   * Lets the main looper run (as runLooper) until the condition holds, looked at after every 100 ms of its clock, for
   * at most the given seconds of real time; says whether it holds.
   */
  public static boolean waitFor(int seconds, java.util.function.BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() >= end) return false;
      step();
    }
    return true;
  }

  /** Asserts that a user sees the view: shown, of a size, and wholly inside the screen (its place from getLocationOnScreen). */
  public static void assertOnScreen(View v) {
    int[] at = new int[2];
    v.getLocationOnScreen(at);
    android.util.DisplayMetrics screen = v.getResources().getDisplayMetrics();
    String name = v.getId() == View.NO_ID ? v.toString() : v.getResources().getResourceEntryName(v.getId());
    org.junit.Assert.assertTrue(name + " at " + at[0] + "," + at[1] + ", " + v.getWidth() + "x" + v.getHeight() + (v.isShown() ? "" : ", not shown"),
        v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
            && at[0] + v.getWidth() <= screen.widthPixels && at[1] + v.getHeight() <= screen.heightPixels);
  }

  static void print(View v, String indent) {
    String id = "";
    try {
      if (v.getId() != View.NO_ID) id = " #" + v.getResources().getResourceEntryName(v.getId());
    } catch (RuntimeException e) {
      id = " #" + v.getId();
    }
    String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
    String vis = v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
    System.out.println(indent + v.getClass().getName() + id + text + vis);
    if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
    }
  }

  static void writePng(Activity activity, File file) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    file.getAbsoluteFile().getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}

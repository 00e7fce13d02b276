package au.galrevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The host's part of a run under Robolectric, shared by the start example and the tests: on a
 * phone Android starts MainActivity, the user sets usage access and the overlay permission in
 * Android's settings, and the page's JavaScript posts the PokeOne calls. Here this class does
 * those parts and no more, and hands every call to the real Capacitor bridge as native-bridge.js
 * does.
 */
public final class BridgeHost {

  public final MainActivity activity;
  private int nextCallback = 1;
  private ServiceController<PokeTrackerService> tracker;
  private int trackerStarts;

  private BridgeHost(MainActivity activity) {
    this.activity = activity;
  }

  /** Starts the app as the launcher does, with the WebView package that Capacitor reads. */
  public static BridgeHost launch() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    BridgeHost host = new BridgeHost(Robolectric.buildActivity(MainActivity.class).setup().get());
    idle();
    return host;
  }

  static Application context() {
    return RuntimeEnvironment.getApplication();
  }

  /** A launchable app as the package manager lists it. */
  public static void installApp(String pkg, String label) {
    ShadowPackageManager packages = shadowOf(context().getPackageManager());
    ComponentName main = new ComponentName(pkg, pkg + ".Main");
    packages.addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    packages.addIntentFilterForActivity(main, launcher);
    PackageInfo info = packages.getInternalMutablePackageInfo(pkg);
    info.applicationInfo.nonLocalizedLabel = label;
    info.activities[0].nonLocalizedLabel = label;
  }

  /** The user grants usage access and the overlay permission in Android's settings. */
  public static void grant(boolean usage, boolean overlay) {
    shadowOf((AppOpsManager) context().getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context().getPackageName(),
        usage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    ShadowSettings.setCanDrawOverlays(overlay);
  }

  /** One usage event of a package, as Android's usage stats record it. */
  public static void usageEvent(String pkg, long timeMs, int type) {
    shadowOf((UsageStatsManager) context().getSystemService(Context.USAGE_STATS_SERVICE))
        .addEvent(pkg, timeMs, type);
  }

  public WebView webView() {
    return activity.getBridge().getWebView();
  }

  /**
   * Posts one PokeOne call to the bridge's "androidBridge" interface, as native-bridge.js does,
   * and answers the message that the bridge sends back to window.Capacitor.fromNative.
   */
  public JSONObject call(String method, JSONObject options) throws Exception {
    String callbackId = String.valueOf(nextCallback++);
    JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", "PokeOne")
        .put("methodName", method).put("options", options != null ? options : new JSONObject());
    ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge"))
        .postMessage(message.toString());
    return reply(callbackId);
  }

  /**
   * Waits for the reply to a posted call: plugin methods answer from a worker thread. Null while
   * the call has opened the picker, which answers once a row is tapped or it is cancelled.
   */
  public JSONObject reply(String callbackId) throws Exception {
    String prefix = "window.Capacitor.fromNative(";
    for (int i = 0; i < 600; i++) {
      idle();
      String js = shadowOf(webView()).getLastEvaluatedJavascript();
      if (js != null && js.startsWith(prefix)) {
        JSONObject data = new JSONObject(js.substring(prefix.length(), js.length() - 1));
        if (callbackId.equals(data.optString("callbackId"))) return data;
      }
      if (picker() != null) return null;
      Thread.sleep(25);
    }
    throw new AssertionError("no reply to call " + callbackId);
  }

  /** The open picker dialog, or null. */
  public static AlertDialog picker() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** The text of the open picker's row i, as the user reads it. */
  public static String row(int i) {
    ListView list = picker().getListView();
    return ((TextView) ((ViewGroup) list.getAdapter().getView(i, null, list)).getChildAt(1))
        .getText().toString();
  }

  /** Taps the picker's row whose label starts with the given text. */
  public JSONObject tap(String label) throws Exception {
    for (int i = 0; i < picker().getListView().getAdapter().getCount(); i++) {
      if (row(i).startsWith(label)) {
        shadowOf(picker()).clickOnItem(i);
        return reply(String.valueOf(nextCallback - 1));
      }
    }
    throw new AssertionError("no row " + label);
  }

  /** Presses the picker's Cancel button. */
  public JSONObject cancel() throws Exception {
    picker().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    return reply(String.valueOf(nextCallback - 1));
  }

  /**
   * Delivers each start of the tracker service that the app asked of Android, as Android would
   * (one service, created once), and runs its ticks that are due. Null while it was never started.
   */
  public PokeTrackerService runTracker() {
    Intent start;
    while ((start = shadowOf(context()).getNextStartedService()) != null) {
      if (tracker == null) tracker = Robolectric.buildService(PokeTrackerService.class, start).create();
      tracker.withIntent(start).startCommand(0, ++trackerStarts);
    }
    idleTracker();
    return tracker != null ? tracker.get() : null;
  }

  /** The full-screen overlays (lock or pause) that the tracker shows over other apps. */
  public static List<ViewGroup> overlays() {
    List<ViewGroup> shown = new ArrayList<>();
    ShadowWindowManagerImpl windows = Shadow.extract(context().getSystemService(Context.WINDOW_SERVICE));
    for (View view : windows.getViews()) {
      if (((WindowManager.LayoutParams) view.getLayoutParams()).type
          == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) shown.add((ViewGroup) view);
    }
    return shown;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the tracker's worker looper until it has nothing due, if the tracker is running. */
  public static void idleTracker() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if ("PokeTracker".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
        shadowOf(looper).idle();
      }
    }
    idle();
  }
}

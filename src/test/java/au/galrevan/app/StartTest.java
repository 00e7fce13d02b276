/*
 * Checks that MainActivity serves the PokeOne plugin through its Capacitor bridge, and that its
 * WebView client and back handling behave as the app needs. The first test makes one status call.
 * The second calls the WebViewClient's callbacks directly and watches the last script evaluated in
 * the WebView.
 */
package au.galrevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void mainActivityServesThePokeOnePluginThroughItsBridge() throws Exception {
    BridgeHost host = BridgeHost.launch();
    assertNotNull(host.activity.getBridge().getPlugin("PokeOne"));

    JSONObject reply = host.call("status", null);

    JSONObject status = reply.getJSONObject("data");
    assertEquals("android", status.getString("platform"));
    assertEquals(PokeStore.deviceId(host.activity), status.getString("device_id"));
  }

  @Test
  public void theSplashScriptRunsOnceAndBackFinishesWithoutHistory() throws Exception {
    BridgeHost host = BridgeHost.launch();
    WebView web = host.webView();

    WebViewClient client = shadowOf(web).getWebViewClient();
    // A WebView that reports full progress, so onPageFinished sees a completed load.
    WebView loaded = new WebView(host.activity) {
      @Override public int getProgress() { return 100; }
    };
    client.onPageFinished(loaded, "https://localhost/");
    BridgeHost.idle();
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("SplashScreen.hide"));
    // The status call replaces the last evaluated script, so the check after the error sees only
    // script evaluated since.
    host.call("status", null);
    // Every method of this proxy answers false, so isForMainFrame is false and the error counts as
    // a subresource error.
    WebResourceRequest subresource = (WebResourceRequest) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> false);
    client.onReceivedError(web, subresource, null);
    // Advances the main looper by 500 ms so any delayed work runs; the splash script must not come
    // back.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("SplashScreen.hide"));

    // Back with no history finishes the activity.
    host.activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(host.activity.isFinishing());
  }
}

package au.galrevan.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * Hosts the web app in a WebView (Capacitor BridgeActivity).
 * Adds: back-button navigation, PokeOne plugin registration, and hides the
 * Capacitor splash screen once the page has loaded.
 */
public class MainActivity extends BridgeActivity {

  // Hides the SplashScreen plugin's splash if the plugin is present.
  private static final String HIDE_SPLASH_JS =
      "(function(){try{var c=window.Capacitor;if(c&&c.Plugins&&c.Plugins.SplashScreen){"
      + "c.Plugins.SplashScreen.hide({fadeOutDuration:200});}}catch(e){}})();";

  // Ensures the hide script is evaluated only once.
  private boolean splashHidden = false;

  /**
   * The native bridge is registered before super.onCreate, because BridgeActivity builds its
   * bridge from the plugins registered by then.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(PokeOnePlugin.class); // native PokeOne bridge (web app detects window.Capacitor)
    super.onCreate(savedInstanceState);

    // Back navigates WebView history; at the start page it finishes the activity.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // With no WebView yet, back finishes the activity.
        WebView web = getBridge().getWebView();
        if (web != null && web.canGoBack()) web.goBack();
        else finish();
      }
    });

    // On load, fade the Capacitor splash away. Also hide it on a load error,
    // after a slight delay.
    getBridge().addWebViewListener(new WebViewListener() {
      @Override public void onPageLoaded(WebView webView) { hideSplash(); }
      // Runs on the main looper, like onPageLoaded. If both fire, the splashHidden latch still
      // limits the script to one evaluation.
      @Override public void onReceivedError(WebView webView) {
        new Handler(Looper.getMainLooper())
            .postDelayed(MainActivity.this::hideSplash, 400);
      }
    });
  }

  @Override
  public void onResume() {
    // Passes the same true flag that play() passes through ensureTracker(true).
    super.onResume();
    // Opening the app re-arms the tracker once everything is configured.
    if (PokeStore.configured(this)) PokeTrackerService.start(this, true);
  }

  // The JS only hides the splash if the SplashScreen plugin is present.
  private void hideSplash() {
    // Every caller runs on the main thread, so a plain boolean latch is enough.
    if (splashHidden) return;
    splashHidden = true;
    getBridge().eval(HIDE_SPLASH_JS, null);
  }
}

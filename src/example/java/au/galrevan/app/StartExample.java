package au.galrevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command. Robolectric is the host: this launches the real MainActivity, sets
 * up the device state that the command asks for, posts the PokeOne calls that it gives to the
 * bridge as the page would, answers the picker, prints each reply as the page receives it, and runs
 * the tracker service where the app asked Android to start it, printing its notification.
 * Properties: apps (pkg=Label,...), grant (usage,overlay), calls (method {options}; ...),
 * pick (the label of the picker row to tap, or cancel).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void run() throws Exception {
    for (String app : list("apps", ",")) {
      String[] pkgLabel = app.split("=", 2);
      BridgeHost.installApp(pkgLabel[0].trim(), pkgLabel[1].trim());
    }
    List<String> grants = list("grant", ",");
    BridgeHost.grant(grants.contains("usage"), grants.contains("overlay"));
    BridgeHost host = BridgeHost.launch();
    for (String call : list("calls", ";")) {
      String[] methodOptions = call.split("\\s+", 2);
      String method = methodOptions[0];
      JSONObject reply = host.call(method,
          methodOptions.length > 1 ? new JSONObject(methodOptions[1]) : null);
      if (reply == null) {
        String pick = System.getProperty("pick", "cancel");
        System.out.println(method + ": picker open, " + (pick.equals("cancel") ? "cancelled" : "tapped " + pick));
        reply = pick.equals("cancel") ? host.cancel() : host.tap(pick);
      }
      System.out.println(method + " -> " + reply);
    }
    PokeTrackerService tracker = host.runTracker();
    if (tracker != null) {
      Notification n = shadowOf(tracker).getLastForegroundNotification();
      StringBuilder shown = new StringBuilder("tracker notification: ")
          .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
          .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
      if (n.actions != null) {
        for (Notification.Action action : n.actions) shown.append(" [").append(action.title).append(']');
      }
      System.out.println(shown);
    }
  }

  private static List<String> list(String property, String separator) {
    List<String> out = new ArrayList<>();
    for (String item : System.getProperty(property, "").split(separator)) {
      if (!item.trim().isEmpty()) out.add(item.trim());
    }
    return out;
  }
}

package au.galrevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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
 * the tracker service where the app asked Android to start it, printing its notification, its
 * near-cap warning and the texts of its overlay.
 * Properties: apps (pkg=Label,...), grant (usage,overlay), played (pkg=minutes ago that the app
 * moved to the foreground,...), calls (method {options}; ...), pick (the label of the picker row to
 * tap, or cancel).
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
    long now = System.currentTimeMillis();
    for (String played : list("played", ",")) {
      String[] pkgMinutes = played.split("=", 2);
      BridgeHost.usageEvent(pkgMinutes[0].trim(),
          now - Long.parseLong(pkgMinutes[1].trim()) * 60_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }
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
      Notification warning = shadowOf((NotificationManager)
          tracker.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PokeTrackerService.ID_WARN);
      if (warning != null) {
        System.out.println("warning notification: "
            + warning.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
            + warning.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
      for (ViewGroup view : BridgeHost.overlays()) {
        StringBuilder overlay = new StringBuilder("overlay:");
        for (int i = 0; i < view.getChildCount(); i++) {
          TextView text = (TextView) view.getChildAt(i);
          overlay.append(text instanceof Button ? " [" + text.getText() + "]"
              : (i > 0 ? " | " : " ") + text.getText());
        }
        System.out.println(overlay);
      }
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

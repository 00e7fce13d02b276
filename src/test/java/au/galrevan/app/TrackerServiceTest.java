/*
 * Runs PokeTrackerService as Android would after the app has started it: BridgeHost.runTracker
 * delivers the queued start intents and idles the "PokeTracker" worker looper, and the tests then
 * read the foreground notification, the warning notification and the overlay windows. configure
 * and lock are shared with the other test classes to put a device into a known player and week
 * through PokeStore's preferences. Each test configures before launching, so the tracker starts
 * from that state.
 */
package au.galrevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tracker service as Android runs it once the app has started it. */
@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {

  /**
   * The game package that configure installs and stores, reused by the other test classes.
   */
  static final String GAME = "com.example.pokeone";
  /**
   * The cached week's id; lock writes the same id as server_week, so the server lock applies to
   * this week.
   */
  static final String WEEK_ID = "2026-12-15";

  /** A configured device with usage access: player, game, and the league's week cached. */
  static void configure(Context c, JSONObject league) throws Exception {
    BridgeHost.installApp(GAME, "PokéOne");
    BridgeHost.grant(true, true);
    // The week runs from a day ago to six days ahead, in seconds, so the current time sits inside
    // a seven-day week.
    long now = System.currentTimeMillis() / 1000;
    JSONObject week = new JSONObject().put("id", WEEK_ID).put("start", now - 86400)
        .put("end", now + 6 * 86400);
    // The league object passed in gains ok and week and is stored as state_json, so callers can
    // add fields such as cap_seconds.
    PokeStore.prefs(c).edit().putString("who", "Alex").putString("pin", "1234")
        .putString("package", GAME)
        .putString("state_json", league.put("ok", true).put("week", week).toString()).commit();
  }

  /**
   * Marks the league lock for WEEK_ID only; a lock recorded for another week id is not applied.
   */
  static void lock(Context c) {
    PokeStore.prefs(c).edit().putString("server_week", WEEK_ID).putBoolean("server_locked", true)
        .commit();
  }

  private static Notification ongoing(PokeTrackerService tracker) {
    return shadowOf(tracker).getLastForegroundNotification();
  }

  @Test
  public void notificationShowsTimeLeftAndItsPauseActionPausesTheWeek() throws Exception {
    configure(RuntimeEnvironment.getApplication(), new JSONObject());
    BridgeHost host = BridgeHost.launch();
    PokeTrackerService tracker = host.runTracker();

    Notification n = ongoing(tracker);
    // No usage is recorded, so the whole default three-hour cap is left.
    assertEquals("PokéOne: 3h 0m left this week", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Pause", n.actions[0].title.toString());

    // Fires the notification's Pause action; runTracker then delivers any service start it caused
    // and runs the due ticks.
    n.actions[0].actionIntent.send();
    host.runTracker();

    assertTrue(PokeStore.isPaused(tracker));
    assertEquals("PokéOne: paused, 3h 0m left this week",
        ongoing(tracker).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Resume", ongoing(tracker).actions[0].title.toString());
  }

  @Test
  public void aLockedWeekCoversTheGameWithTheLockOverlay() throws Exception {
    configure(RuntimeEnvironment.getApplication(), new JSONObject());
    lock(RuntimeEnvironment.getApplication());
    BridgeHost.usageEvent(GAME, System.currentTimeMillis() - 60_000,
        UsageEvents.Event.MOVE_TO_FOREGROUND);
    BridgeHost host = BridgeHost.launch();
    host.runTracker();

    boolean lockShown = false;
    for (ViewGroup overlay : BridgeHost.overlays()) {
      // The lock overlay is recognised by the text of its first child.
      lockShown |= "Week's up.".contentEquals(((TextView) overlay.getChildAt(0)).getText());
    }
    assertTrue(lockShown);
  }

  @Test
  public void theWarningNearTheCapIsPostedOncePerWeek() throws Exception {
    configure(RuntimeEnvironment.getApplication(), new JSONObject());
    // Other devices have used ten minutes less than the three-hour cap and the game has been in
    // the foreground for a minute, putting the week near the cap.
    PokeStore.prefs(RuntimeEnvironment.getApplication()).edit().putString("server_week", WEEK_ID)
        .putLong("others_seconds", 3 * 3600 - 600).commit();
    BridgeHost.usageEvent(GAME, System.currentTimeMillis() - 60_000,
        UsageEvents.Event.MOVE_TO_FOREGROUND);
    BridgeHost host = BridgeHost.launch();
    PokeTrackerService tracker = host.runTracker();
    NotificationManager nm = (NotificationManager) tracker.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(shadowOf(nm).getNotification(PokeTrackerService.ID_WARN));

    // After the warning is cancelled, one more tick on both loopers does not post it again within
    // the same week.
    nm.cancel(PokeTrackerService.ID_WARN);
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(PokeTrackerService.TICK_MS));
    BridgeHost.idleTracker();

    assertNull(shadowOf(nm).getNotification(PokeTrackerService.ID_WARN));
  }
}

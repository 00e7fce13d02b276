/*
 * Runs the account and sync calls against the league server process that League starts before each
 * test and stops after it, with MainActivity launched through BridgeHost. Replies are compared
 * with the server's own state, another device's seconds are fed in through League.otherDevice, and
 * League.log shows which usage posts the server recorded. Closing the league mid-test is how the
 * offline case is produced.
 */
package au.galrevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** setUser, sync, the week rollover and play, against the league stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LeagueSyncTest {

  private League league;
  private BridgeHost host;

  @Before
  public void start() throws Exception {
    league = new League();
    // The league starts first; its constructor returns only after the server's first output line,
    // so it is listening before any call syncs.
    host = BridgeHost.launch();
  }

  @After
  public void stop() throws Exception {
    // Stops the server process after each test, including the offline test that has already closed
    // it once.
    league.close();
  }

  private JSONObject setUser(String who, String pin) throws Exception {
    return host.call("setUser", new JSONObject().put("who", who).put("pin", pin));
  }

  @Test
  public void setUserStoresAKnownPlayerAndSyncsAtOnce() throws Exception {
    JSONObject status = setUser("Alex", "1234").getJSONObject("data");
    assertEquals("Alex", status.getString("who"));
    // The reply already carries the server's current week id, showing that setUser synced at once.
    assertEquals(league.state().getJSONObject("week").getString("id"), status.getString("week_id"));

    // Rejected setUser calls leave the stored player alone: after an unknown name and an empty
    // pin, PokeStore still holds Alex.
    JSONObject unknown = setUser("Casey", "1234");
    assertFalse(unknown.getBoolean("success"));
    assertEquals("who must be Alex, Sam or Jamie", unknown.getJSONObject("error").getString("message"));
    JSONObject noPin = setUser("Sam", "");
    assertEquals("pin required", noPin.getJSONObject("error").getString("message"));
    assertEquals("Alex", PokeStore.who(host.activity));
  }

  @Test
  public void syncTakesOtherDevicesHoursAndReportsFailures() throws Exception {
    // Another device reports 1800 s before this one signs in; with the three-hour cap, remaining
    // is 10800 - 1800 = 9000 s.
    league.otherDevice("Alex", "1234", 1800);
    setUser("Alex", "1234");
    JSONObject synced = host.call("sync", null).getJSONObject("data");
    assertEquals(3 * 3600 - 1800, synced.getLong("remaining"));
    assertTrue(synced.isNull("last_error"));

    // A wrong pin does not fail the sync call; it shows up as last_error in the returned status.
    setUser("Alex", "9999");
    assertEquals("wrong pin", host.call("sync", null).getJSONObject("data").getString("last_error"));

    // With the server gone, sync reports "offline" the same way.
    league.close();
    assertEquals("offline", host.call("sync", null).getJSONObject("data").getString("last_error"));
  }

  @Test
  public void syncAfterARolloverFlushesTheOldWeekUnderItsId() throws Exception {
    // Builds a cached state for the previous week: starting one WEEK earlier, with an id seven
    // days earlier, and ending where the server's current week starts.
    JSONObject week = league.state().getJSONObject("week");
    long oldStart = week.getLong("start") - PokeStore.WEEK;
    String oldId = PokeStore.plusDays(week.getString("id"), -7);
    JSONObject oldState = new JSONObject().put("ok", true).put("week", new JSONObject()
        .put("id", oldId).put("start", oldStart).put("end", week.getLong("start")));
    TrackerServiceTest.configure(host.activity, new JSONObject());
    // Replaces the state_json that configure wrote, so the app still treats the old week as
    // current until it syncs.
    PokeStore.prefs(host.activity).edit().putString("state_json", oldState.toString()).commit();
    // One hour of play inside the old week, from oldStart + 3600 s to oldStart + 7200 s, given in
    // milliseconds, so 3600 s count.
    BridgeHost.usageEvent(TrackerServiceTest.GAME, (oldStart + 3600) * 1000,
        UsageEvents.Event.MOVE_TO_FOREGROUND);
    BridgeHost.usageEvent(TrackerServiceTest.GAME, (oldStart + 2 * 3600) * 1000,
        UsageEvents.Event.MOVE_TO_BACKGROUND);

    // Sync has to post the old week's 3600 s under the old id as well as move to the server's
    // newer week.
    host.call("sync", null);

    String device = PokeStore.deviceId(host.activity);
    // Log lines read "usage <player> <device> <week> <seconds>"; on failure the message shows the
    // whole log.
    assertTrue(league.log.toString(), league.log.contains("usage Alex " + device + " " + oldId + " 3600"));
  }

  @Test
  public void playLaunchesAnUnlockedGameAndRefusesALockedWeek() throws Exception {
    BridgeHost.installApp("com.example.pokeone", "PokéOne");
    BridgeHost.grant(true, true);
    setUser("Alex", "1234");
    // The package is written straight into the preferences rather than through pickGame, and the
    // week is paused so play can be seen to clear it.
    PokeStore.prefs(host.activity).edit().putString("package", "com.example.pokeone").commit();
    PokeStore.pause(host.activity);

    JSONObject play = host.call("play", null).getJSONObject("data");
    assertTrue(play.getBoolean("started"));
    assertFalse(PokeStore.isPaused(host.activity));
    Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("com.example.pokeone", launched.getComponent().getPackageName());

    // Once another device has used the whole three hours, play answers started false with reason
    // "locked", so it takes the server's seconds into account before launching.
    league.otherDevice("Alex", "1234", 3 * 3600);
    JSONObject locked = host.call("play", null).getJSONObject("data");
    assertFalse(locked.getBoolean("started"));
    assertEquals("locked", locked.getString("reason"));
  }
}

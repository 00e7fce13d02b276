/*
 * Drives the PokeOne plugin's device-only calls through BridgeHost against a freshly launched
 * MainActivity, then checks both the bridge replies and what PokeStore kept. Calls that open the
 * picker reply null until the test taps a row or cancels. The pause test places usage events
 * around the stored pause interval, so the counted total shows exactly what the pause removed.
 */
package au.galrevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.usage.UsageEvents;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** pickGame, openPermissions, pause and resume: the jobs that need only the device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

  /**
   * A new host per test, so its callback ids start again at 1 and the pending callback that tap
   * and cancel answer is the last call made in this test.
   */
  private BridgeHost host;

  @Before
  public void launch() {
    host = BridgeHost.launch();
  }

  @Test
  public void pickGameSuggestsThePokeMatchAndStoresTheTappedRow() throws Exception {
    BridgeHost.installApp("com.example.chess", "Chess");
    BridgeHost.installApp("com.example.pokeone", "PokéOne");

    // Null is how BridgeHost.reply reports that the call opened the picker instead of answering.
    assertEquals(null, host.call("pickGame", null));
    AlertDialog picker = BridgeHost.picker();
    assertEquals("Use PokéOne", picker.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    // The suggested row carries a suffix after the label; tap matches by prefix, so tap("PokéOne")
    // still finds it.
    assertEquals("PokéOne  (suggested)", BridgeHost.row(0));
    // tap answers the still-pending pickGame callback, so this is that call's reply.
    JSONObject chosen = host.tap("PokéOne").getJSONObject("data");
    assertTrue(chosen.getBoolean("configured"));
    assertEquals("PokéOne", chosen.getString("label"));
    assertEquals("com.example.pokeone", PokeStore.gamePackage(host.activity));

    // Cancelling a second picker keeps the earlier choice: the reply and the stored package both
    // still name PokéOne.
    host.call("pickGame", null);
    JSONObject unchanged = host.cancel().getJSONObject("data");
    assertEquals("PokéOne", unchanged.getString("label"));
    assertEquals("com.example.pokeone", PokeStore.gamePackage(host.activity));
  }

  @Test
  public void openPermissionsOpensTheOverlayPageAndRejectsOtherKinds() throws Exception {
    JSONObject reply = host.call("openPermissions", new JSONObject().put("which", "overlay"));
    assertTrue(reply.getJSONObject("data").getBoolean("opened"));
    // The settings page is started from the app context, so the application's shadow records it;
    // its data URI names this app's package.
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
    assertEquals("package:au.galrevan.app", opened.getDataString());

    // An unsupported kind fails the call with success false and an error message rather than
    // throwing.
    JSONObject camera = host.call("openPermissions", new JSONObject().put("which", "camera"));
    assertFalse(camera.getBoolean("success"));
    assertEquals("which must be usage or overlay", camera.getJSONObject("error").getString("message"));
  }

  @Test
  public void pausedTimeIsNotCountedAndALockedWeekRefusesAPause() throws Exception {
    TrackerServiceTest.configure(host.activity, new JSONObject());
    assertTrue(host.call("pause", null).getJSONObject("data").getBoolean("paused"));
    // Sleeping over a second gives the pause a measurable length; the first pair in "pauses" holds
    // its start and end in milliseconds.
    Thread.sleep(1100);
    assertFalse(host.call("resume", null).getJSONObject("data").getBoolean("paused"));
    JSONArray pause = new JSONArray(PokeStore.prefs(host.activity).getString("pauses", null))
        .getJSONArray(0);
    // Foreground 2000 ms before the pause began and background when it ended makes a span of 2 s
    // plus the pause; with the paused part cut out, status counts 2 seconds.
    BridgeHost.usageEvent(TrackerServiceTest.GAME, pause.getLong(0) - 2000,
        UsageEvents.Event.MOVE_TO_FOREGROUND);
    BridgeHost.usageEvent(TrackerServiceTest.GAME, pause.getLong(1),
        UsageEvents.Event.MOVE_TO_BACKGROUND);
    assertEquals(2, host.call("status", null).getJSONObject("data").getLong("counted"));

    // With the cached week locked by the server, pause is refused with reason "locked" and the
    // week stays unpaused.
    TrackerServiceTest.lock(host.activity);
    JSONObject refused = host.call("pause", null).getJSONObject("data");
    assertEquals("locked", refused.getString("pause_refused"));
    assertFalse(refused.getBoolean("paused"));
  }
}

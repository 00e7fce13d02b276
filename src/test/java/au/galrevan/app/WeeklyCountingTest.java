/*
 * Pins the counting rules directly on PokeStore and UsageMath, without launching the activity: how
 * usage events become foreground spans, how free windows and pauses shrink counted seconds, how
 * other devices' seconds and a server lock apply only to their own week, and how a cached week
 * that has ended rolls forward. Event times are given in milliseconds while week bounds are in
 * seconds.
 */
package au.galrevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.usage.UsageEvents;
import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The weekly counting rules that status, sync and the tracker rest on. */
@RunWith(RobolectricTestRunner.class)
public class WeeklyCountingTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void spansCloseAtAShutdownAndAnEarlyEndCountsFromTheWindowStart() {
    BridgeHost.grant(true, false);
    long start = System.currentTimeMillis() / 1000 - 86400;
    String game = TrackerServiceTest.GAME;
    // A background event with no earlier foreground means the game was already running at the
    // window start: 300 s. Foreground at +1000 closed by the shutdown at +1600 adds 600 s. Another
    // app's foreground afterwards does not reopen the game, so foreground is false.
    BridgeHost.usageEvent(game, (start + 300) * 1000, UsageEvents.Event.MOVE_TO_BACKGROUND);
    BridgeHost.usageEvent(game, (start + 1000) * 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
    BridgeHost.usageEvent("android", (start + 1600) * 1000, UsageEvents.Event.DEVICE_SHUTDOWN);
    BridgeHost.usageEvent("com.example.other", (start + 1700) * 1000,
        UsageEvents.Event.MOVE_TO_FOREGROUND);

    PokeStore.Count count = PokeStore.count(context, game, start, start + PokeStore.WEEK, 0, 0, 0,
        System.currentTimeMillis());

    assertTrue(count.ok);
    assertEquals(300 + 600, count.counted);
    assertFalse(count.foreground);
  }

  @Test
  public void theFreeWindowDeductsAtMostItsFreeSeconds() {
    List<long[]> twoHours = Collections.singletonList(new long[] {0, 7200_000});
    // Spans are in milliseconds, the window in seconds. A 0–7200 s free window allowing 3600 free
    // seconds deducts only 3600 of the 7200 s span. A 5400–9000 s window overlaps the span by 1800
    // s, so 5400 s count.
    assertEquals(3600, UsageMath.countedSeconds(twoHours, 0, PokeStore.WEEK, 0, 7200, 3600));
    assertEquals(7200 - 1800, UsageMath.countedSeconds(twoHours, 0, PokeStore.WEEK, 5400, 9000, 3600));
  }

  @Test
  public void pausesCutSpansApart() {
    // Span [0,100] minus pauses [20,30] and [90,200] leaves [0,20] and [30,90]; the pause running
    // past the span's end only trims it.
    List<long[]> left = UsageMath.subtract(
        Collections.singletonList(new long[] {0, 100}),
        Arrays.asList(new long[] {20, 30}, new long[] {90, 200}));
    assertEquals(2, left.size());
    assertArrayEquals(new long[] {0, 20}, left.get(0));
    assertArrayEquals(new long[] {30, 90}, left.get(1));
  }

  @Test
  public void othersHoursOfThisWeekLeaveLessTimeAndLock() throws Exception {
    TrackerServiceTest.configure(context, new JSONObject().put("cap_seconds", 3600));
    String week = TrackerServiceTest.WEEK_ID;
    // Cap 3600 with others at 3000 leaves 600 unlocked; others at 3600 leave 0 and lock.
    PokeStore.prefs(context).edit().putString("server_week", week).putLong("others_seconds", 3000).commit();
    PokeStore.Snapshot some = PokeStore.snapshot(context);
    assertEquals(600, some.remaining);
    assertFalse(some.locked);

    PokeStore.prefs(context).edit().putLong("others_seconds", 3600).commit();
    assertTrue(PokeStore.snapshot(context).locked);
    assertEquals(0, PokeStore.snapshot(context).remaining);

    // With server_week naming a different week, the others' seconds and the lock are ignored: the
    // full 3600 remain, unlocked.
    PokeStore.prefs(context).edit().putString("server_week", "2026-12-08")
        .putBoolean("server_locked", true).commit();
    assertFalse(PokeStore.snapshot(context).locked);
    assertEquals(3600, PokeStore.snapshot(context).remaining);
  }

  @Test
  public void anElapsedCachedWeekRollsForwardByWholeWeeks() throws Exception {
    long start = 1_796_688_000L; // Tuesday 2026-12-08 00:00 UTC
    JSONObject week = new JSONObject().put("id", "2026-12-08").put("start", start)
        .put("end", start + PokeStore.WEEK).put("free", new JSONObject().put("start", start + 100)
            .put("end", start + 200).put("free_seconds", 50));
    PokeStore.prefs(context).edit()
        .putString("state_json", new JSONObject().put("week", week).toString()).commit();

    // Asked 5 s into the third week, the cached week moves forward by two whole weeks: the id by
    // 14 days, the bounds and free window by 2 * WEEK, and fromServer is false since the week was
    // computed locally.
    PokeStore.Week rolled = PokeStore.week(context, start + 2 * PokeStore.WEEK + 5);

    assertEquals("2026-12-22", rolled.id);
    assertEquals(start + 2 * PokeStore.WEEK, rolled.start);
    assertEquals(start + 3 * PokeStore.WEEK, rolled.end);
    assertEquals(start + 2 * PokeStore.WEEK + 100, rolled.freeStart);
    assertFalse(rolled.fromServer);
  }
}

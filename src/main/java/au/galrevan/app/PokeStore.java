/*
 * Tracks one player's weekly play time for a chosen game on this device and reconciles it with a
 * shared server, keeping all local state in one private preferences file. snapshot reads the
 * cached server week, counts the game's foreground time from Android usage events minus recorded
 * pauses, applies this device's per-week offset and the seconds reported by the player's other
 * devices, and derives the remaining time and the lock. sync runs under a lock: fetchState
 * refreshes the cache, the device's raw count is posted, and the server's offset and totals are
 * stored before a fresh snapshot is returned. fetchState also uploads the previous week's final
 * count when the cached week id changes. Pause state is an open start time plus a JSON list of
 * closed intervals, and pause and resume update it under a separate lock.
 */
package au.galrevan.app;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device-side storage, pause history, the game's weekly period and live usage
 * counting.
 */
public final class PokeStore {

    /**
     * Every key read and written below lives in this single private preferences file.
     */
    static final String PREFS = "pokeone";
    static final String TAG = "PokeOne";
    /**
     * One week in seconds (604800). Server week bounds are epoch seconds, so the rollover in
     * week() shifts them by this amount.
     */
    static final long WEEK = 7L * 86400;
    /**
     * 10800 seconds. Used when the cached state has no cap_seconds, and as the remaining time when
     * no week is cached.
     */
    static final long DEFAULT_CAP = 3 * 3600;
    /**
     * 900 seconds. Used when the cached state has no warn_seconds.
     */
    static final long DEFAULT_WARN = 15 * 60;

    /**
     * isPlayer accepts only these names, compared exactly and case-sensitively.
     */
    static final String[] PLAYERS = {"Alex", "Sam", "Jamie"};

    /**
     * A system property can override the endpoint. State is read with a GET to this URL plus a
     * query, and usage is posted to the bare URL.
     */
    static final String API = System.getProperty("pokeone.api", "https://games.example/api/poke.php");

    /**
     * SYNC_LOCK serialises whole sync runs, and PAUSE_LOCK makes the read-then-write in pause and
     * resume atomic. Both are in-process monitors only.
     */
    private static final Object SYNC_LOCK = new Object();
    private static final Object PAUSE_LOCK = new Object();

    private PokeStore() {}

    static SharedPreferences prefs(Context c) {
        // The application context is used so the same preferences file is returned whatever
        // component calls.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A random UUID is created on the first call and reused after that. It identifies this device
     * in uploads and in the server's per-device list.
     */
    static String deviceId(Context c) {
        SharedPreferences p = prefs(c);
        String id = p.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString("device_id", id).apply();
        }
        return id;
    }

    static String deviceLabel() {
        // Example: a 45-character model name is trimmed, then cut to its first 40 characters. A
        // null model gives "Android".
        String label = Build.MODEL == null ? "Android" : Build.MODEL.trim();
        if (label.length() > 40) {
            label = label.substring(0, 40);
        }
        return label;
    }

    static boolean isPlayer(String name) {
        for (String p : PLAYERS) {
            if (p.equals(name)) {
                return true;
            }
        }
        return false;
    }

    static String who(Context c) {
        return prefs(c).getString("who", null);
    }

    static String gamePackage(Context c) {
        return prefs(c).getString("package", null);
    }

    static boolean gameConfigured(Context c) {
        return launchIntent(c) != null;
    }

    static boolean configured(Context c) {
        SharedPreferences p = prefs(c);
        // Setup counts as complete only when a player name, a pin and a launchable game package
        // are all stored.
        return p.getString("who", null) != null
                && p.getString("pin", null) != null
                && gameConfigured(c);
    }

    static Intent launchIntent(Context c) {
        String pkg = gamePackage(c);
        // Returns null when no package is stored, when the package has no launcher activity, or
        // when the lookup throws. gameConfigured depends on this.
        if (pkg == null) {
            return null;
        }
        try {
            return c.getPackageManager().getLaunchIntentForPackage(pkg);
        } catch (Exception e) {
            return null;
        }
    }

    /** Display name of the configured game (falls back to the stored label). */
    static String gameLabel(Context c) {
        String pkg = gamePackage(c);
        if (pkg == null) {
            return null;
        }
        try {
            PackageManager pm = c.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            // If the package is no longer installed, getApplicationInfo throws and the label saved
            // under game_label is returned instead.
            return prefs(c).getString("game_label", null);
        }
    }

    static boolean hasUsageAccess(Context c) {
        try {
            AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
            int mode;
            // Usage access is an app-op. From Q the non-deprecated unsafeCheckOpNoThrow is used,
            // and the older check is used below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mode = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        Process.myUid(), c.getPackageName());
            } else {
                @SuppressWarnings("deprecation")
                int m = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        Process.myUid(), c.getPackageName());
                mode = m;
            }
            // MODE_DEFAULT means the op defers to the permission, so the PACKAGE_USAGE_STATS grant
            // decides.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                return c.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                        == PackageManager.PERMISSION_GRANTED;
            }
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            // Any failure, such as a missing service, is reported as no access.
            return false;
        }
    }

    static boolean hasOverlay(Context c) {
        return Settings.canDrawOverlays(c);
    }

    // ---------- cached server state ----------

    static JSONObject cachedState(Context c) {
        // Holds the last server state saved by fetchState. Corrupt JSON is treated as if nothing
        // were cached.
        String raw = prefs(c).getString("state_json", null);
        if (raw == null) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a Week whose bounds are epoch seconds. Without a free object, all free fields stay 0.
     * With one, free_seconds defaults to 3600.
     */
    static Week week(Context c, long now) {
        JSONObject state = cachedState(c);
        if (state == null) {
            return null;
        }
        JSONObject w = state.optJSONObject("week");
        if (w == null) {
            return null;
        }
        Week week = new Week();
        week.id = w.optString("id", null);
        week.start = w.optLong("start");
        week.end = w.optLong("end");
        JSONObject free = w.optJSONObject("free");
        if (free != null) {
            week.freeStart = free.optLong("start");
            week.freeEnd = free.optLong("end");
            week.freeSeconds = free.optLong("free_seconds", 3600);
        }
        week.cap = state.optLong("cap_seconds", DEFAULT_CAP);
        week.warn = state.optLong("warn_seconds", DEFAULT_WARN);
        // The rollover loop that follows is skipped when id is null or end is 0, so such a week is
        // returned as is even when it has elapsed.
        week.fromServer = true;

        // If the cached week has elapsed and we have no fresh state, assume the
        // same cadence continues: shift forward by whole weeks.
        while (week.id != null && week.end > 0 && now >= week.end) {
            // Example: now lies 5 seconds past end + WEEK. Two passes run, each moving every bound
            // by 604800 and the id by 7 days, and the week is marked as not from the server.
            week.start += WEEK;
            week.end += WEEK;
            week.freeStart += WEEK;
            week.freeEnd += WEEK;
            week.id = plusDays(week.id, 7);
            week.fromServer = false;
        }
        return week;
    }

    /**
     * Parses a yyyy-MM-dd date in UTC and adds days. Unparseable input is returned unchanged, so
     * the id then stays the same while the bounds move.
     */
    static String plusDays(String ymd, int days) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(f.parse(ymd));
            cal.add(Calendar.DAY_OF_MONTH, days);
            return f.format(cal.getTime());
        } catch (Exception e) {
            return ymd;
        }
    }

    // ---------- live counting ----------

    static final class Week {

        /**
         * A yyyy-MM-dd string, advanced by plusDays when the week is rolled forward.
         */
        String id;
        long start;
        /**
         * Exclusive end: week() treats now >= end as elapsed.
         */
        long end;
        /**
         * The free window and freeSeconds are passed unchanged to UsageMath.countedSeconds.
         */
        long freeStart;
        long freeEnd;
        long freeSeconds;
        long cap = DEFAULT_CAP;
        long warn = DEFAULT_WARN;
        /**
         * True only when the week was taken from the cache without any rollover.
         */
        boolean fromServer;
    }

    static final class Count {

        /**
         * Seconds counted for the week after pauses are subtracted. It is 0 whenever ok is false.
         */
        long counted;
        boolean foreground; // a countable window is still open at query time
        /**
         * False when there is no package, no usage access, or the query threw. snapshot then falls
         * back to the last stored count.
         */
        boolean ok;
    }

    /**
     * Counted seconds of the given package in the week, from usage events,
     * with pauses subtracted. The query starts at the week start so pre-week
     * events never count.
     */
    static Count count(Context c, String pkg, long start, long end,
                       long freeStart, long freeEnd, long freeSeconds, long now) {
        Count out = new Count();
        if (pkg == null || !hasUsageAccess(c)) {
            return out;
        }
        try {
            UsageStatsManager usm = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
            // Week bounds are seconds, but usage events and pause intervals use milliseconds.
            long begin = start * 1000L;
            // If the week has not started, or its end is not after its start, nothing can count.
            // Example: start is in the future, so ok is true and counted is 0.
            if (Math.min(now, end * 1000L) <= begin) {
                out.ok = true;
                return out;
            }
            // The query runs up to now rather than the week end. The end bound is applied later by
            // countedSeconds.
            UsageEvents events = usm.queryEvents(begin, now);
            // Three parallel lists with one entry per kept event, in the order the events arrive.
            List<Long> ts = new ArrayList<>();
            List<Integer> type = new ArrayList<>();
            List<String> cls = new ArrayList<>();
            // One Event object is reused and refilled by each getNextEvent call.
            UsageEvents.Event e = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(e);
                int typ = e.getEventType();
                // A device shutdown is recorded for every package.
                if (typ == UsageEvents.Event.DEVICE_SHUTDOWN) {
                    ts.add(e.getTimeStamp());
                    // Other event types of the game are dropped.
                    type.add(UsageMath.EV_CUT);
                    // A shutdown has no class name, so null is stored to keep the lists aligned.
                    cls.add(null);
                } else if (pkg.equals(e.getPackageName())) {
                    if (typ == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        ts.add(e.getTimeStamp());
                        type.add(UsageMath.EV_START);
                        // Class names go with each start and end into UsageMath.intervals.
                        cls.add(e.getClassName());
                    } else if (typ == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                        ts.add(e.getTimeStamp());
                        type.add(UsageMath.EV_END);
                        cls.add(e.getClassName());
                    }
                }
            }
            // The lists are unboxed into arrays in the same order, as UsageMath.intervals takes.
            long[] tsArr = new long[ts.size()];
            int[] typeArr = new int[type.size()];
            String[] clsArr = new String[cls.size()];
            for (int i = 0; i < tsArr.length; i++) {
                tsArr[i] = ts.get(i);
                typeArr[i] = type.get(i);
                clsArr[i] = cls.get(i);
            }
            // Builds the play intervals between the query begin and now. openAtEnd reports a
            // window still open at now.
            UsageMath.Intervals iv = UsageMath.intervals(tsArr, typeArr, clsArr, begin, now);
            // Pauses, including one still running up to now, are removed before the week's seconds
            // are counted.
            out.counted = UsageMath.countedSeconds(
                    UsageMath.subtract(iv.list, pauseIntervals(c, now)),
                    start, end, freeStart, freeEnd, freeSeconds);
            out.foreground = iv.openAtEnd;
            out.ok = true;
        } catch (Exception e) {
            // On any failure ok stays false and counted stays 0.
            Log.w(TAG, "usage query failed", e);
        }
        return out;
    }

    // ---------- pause history ----------

    static long pausedSinceMs(Context c) {
        // Epoch milliseconds when the current pause began, or 0 when not paused.
        return prefs(c).getLong("paused_since", 0);
    }

    static boolean isPaused(Context c) {
        return pausedSinceMs(c) > 0;
    }

    /**
     * Closed pauses are stored as [startMs, endMs] pairs. Malformed pairs are skipped, an
     * unparseable list yields none, and an open pause is added as [since, now].
     */
    static List<long[]> pauseIntervals(Context c, long now) {
        List<long[]> out = new ArrayList<>();
        SharedPreferences p = prefs(c);
        try {
            JSONArray arr = new JSONArray(p.getString("pauses", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONArray pair = arr.optJSONArray(i);
                if (pair != null && pair.length() == 2) {
                    out.add(new long[]{pair.optLong(0), pair.optLong(1)});
                }
            }
        } catch (Exception ignored) {
        }
        long since = p.getLong("paused_since", 0);
        if (since > 0 && now > since) {
            out.add(new long[]{since, now});
        }
        return out;
    }

    static void pause(Context c) {
        synchronized (PAUSE_LOCK) {
            SharedPreferences p = prefs(c);
            // A second pause keeps the original start time. commit writes synchronously, so the
            // state is on disk before returning.
            if (p.getLong("paused_since", 0) > 0) {
                return;
            }
            p.edit().putLong("paused_since", System.currentTimeMillis()).commit();
        }
    }

    static void resume(Context c) {
        synchronized (PAUSE_LOCK) {
            SharedPreferences p = prefs(c);
            // Resuming when not paused does nothing.
            long since = p.getLong("paused_since", 0);
            if (since <= 0) {
                return;
            }
            long now = System.currentTimeMillis();
            JSONArray kept = new JSONArray();
            Week w = week(c, now / 1000);
            // keep only closed intervals that end after the start of the previous week
            long windowStart = w != null ? (w.start - WEEK) * 1000 : now - 14 * 86400_000L;
            try {
                JSONArray arr = new JSONArray(p.getString("pauses", "[]"));
                for (int i = 0; i < arr.length(); i++) {
                    JSONArray pair = arr.optJSONArray(i);
                    if (pair != null && pair.length() == 2 && pair.optLong(1) > windowStart) {
                        kept.put(pair);
                    }
                }
            } catch (Exception ignored) {
            }
            // A pause of zero length is not recorded, but paused_since is still cleared below.
            if (now > since) {
                kept.put(new JSONArray().put(since).put(now));
            }
            // The pruned list and the cleared start are written in one commit.
            p.edit().putString("pauses", kept.toString()).putLong("paused_since", 0)
                    .commit();
        }
    }

    // ---------- display state ----------

    static final class Snapshot {

        boolean locked;
        /**
         * Seconds left for the week, forced to 0 when locked.
         */
        long remaining;
        /**
         * Effective seconds, computed by UsageMath.effective from the raw count and this week's
         * offset.
         */
        long counted;      // effective
        long rawCounted;   // device's own raw reading (never offset-adjusted) for upload
        long offset;
        long cap = DEFAULT_CAP;
        long warn = DEFAULT_WARN;
        boolean foreground;
        boolean trackingOk;
        boolean paused;
        /**
         * Seconds, converted from the stored milliseconds. Null when not paused.
         */
        Long pausedSince;
        /**
         * Seconds, as stored by sync. Null when never synced.
         */
        Long lastSync;
        String who;
        String weekId;
        long weekEnd;
    }

    static Snapshot snapshot(Context c) {
        long now = System.currentTimeMillis();
        long nowSec = now / 1000;
        SharedPreferences p = prefs(c);
        Snapshot s = new Snapshot();
        s.who = p.getString("who", null);
        // last_sync is stored in seconds, so it is not divided.
        long last = p.getLong("last_sync", 0);
        s.lastSync = last > 0 ? last : null;
        long pausedSince = p.getLong("paused_since", 0);
        s.paused = pausedSince > 0;
        s.pausedSince = pausedSince > 0 ? pausedSince / 1000 : null;
        s.trackingOk = hasUsageAccess(c);

        Week w = week(c, nowSec);
        // With no cached week, the snapshot keeps its defaults: unlocked, with the full default
        // cap remaining.
        if (w == null) {
            s.remaining = DEFAULT_CAP;
            return s;
        }
        s.weekId = w.id;
        s.weekEnd = w.end;
        s.cap = w.cap;
        s.warn = w.warn;

        // The count takes now in milliseconds, while week() above takes seconds.
        Count count = count(c, gamePackage(c), w.start, w.end, w.freeStart, w.freeEnd, w.freeSeconds, now);
        long raw;
        if (count.ok) {
            raw = count.counted;
            // The last good count is stored per week, and only when the value or the week changed,
            // to avoid writes on every snapshot.
            if (w.id != null && (raw != p.getLong("last_counted", -1)
                    || !w.id.equals(p.getString("last_counted_week", null)))) {
                p.edit().putString("last_counted_week", w.id).putLong("last_counted", raw).apply();
            }
        } else {
            // fall back to the last value counted this week
            boolean sameWeek = w.id != null && w.id.equals(p.getString("last_counted_week", null));
            // A stored count from another week is ignored and 0 is used.
            raw = sameWeek ? p.getLong("last_counted", 0) : 0;
        }
        String offWeek = p.getString("offset_week", null);
        long offSec = p.getLong("offset_seconds", 0);

        s.rawCounted = raw;
        // UsageMath.offsetFor receives the stored offset's week along with the current week id.
        s.offset = UsageMath.offsetFor(offWeek, offSec, w.id);
        s.counted = UsageMath.effective(raw, s.offset);
        s.foreground = count.foreground;

        // server figures only apply to the week they were stored for
        boolean sameWeek = w.id != null && w.id.equals(p.getString("server_week", null));
        // others_seconds is time the server attributes to this player's other devices.
        long othersSec = sameWeek ? p.getLong("others_seconds", 0) : 0;
        boolean serverLocked = sameWeek && p.getBoolean("server_locked", false);
        // The lock decision combines the server flag with local arithmetic. A locked result then
        // overrides any remaining time.
        s.remaining = UsageMath.remaining(s.counted, othersSec, w.cap);
        s.locked = UsageMath.locked(serverLocked, s.counted, othersSec, w.cap);
        if (s.locked) {
            s.remaining = 0;
        }
        return s;
    }

    // ---------- network ----------

    static JSONObject http(String method, String url, JSONObject body, int timeoutMs) throws Exception {
        // Returns the parsed body for any status code, with the status added as _http. Connection
        // and I/O failures are thrown to the caller.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "GameClubAndroid");
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(data);
                }
            }
            int code = conn.getResponseCode();
            String text = "";
            // Statuses of 400 and above are read from the error stream. That stream can be null,
            // which leaves the text empty.
            try (InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                if (in != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    text = out.toString("UTF-8");
                }
            }
            JSONObject json;
            try {
                // An empty or non-JSON body fails to parse and is replaced by an object with ok
                // set to false and an "HTTP <code>" error.
                json = new JSONObject(text);
            } catch (Exception e) {
                json = new JSONObject().put("ok", false).put("error", "HTTP " + code);
            }
            json.put("_http", code);
            return json;
        } finally {
            // The connection is released whether the request succeeded or threw.
            conn.disconnect();
        }
    }

    /**
     * Refresh the cached server state and this week's usage offsets, and flush
     * the previous week's count when the week has changed.
     */
    static boolean fetchState(Context c, int timeoutMs) {
        try {
            JSONObject state = http("GET", API + "?state=1", null, timeoutMs);
            // A response without ok or without a week leaves the cache untouched and reports
            // failure.
            if (!state.optBoolean("ok") || state.optJSONObject("week") == null) {
                return false;
            }
            // The status marker is removed so it is not cached with the state.
            state.remove("_http");
            SharedPreferences p = prefs(c);
            // read the old week before overwriting the cache, otherwise the
            // comparison is always equal and a rollover would be missed
            JSONObject oldState = cachedState(c);
            String oldWeekId = oldState != null && oldState.optJSONObject("week") != null
                    ? oldState.optJSONObject("week").optString("id", null) : null;
            String newWeekId = state.getJSONObject("week").optString("id", null);
            // All writes are collected in one editor and applied together once the per-player
            // figures are added.
            SharedPreferences.Editor editor = p.edit().putString("state_json", state.toString());

            String who = p.getString("who", null);
            JSONObject hours = state.optJSONObject("hours");
            // This player's entry in the server's hours map. Without a player name or hours, the
            // offset and server figures are left as they were.
            JSONObject mine = who != null && hours != null ? hours.optJSONObject(who) : null;
            if (mine != null && newWeekId != null) {
                long total = mine.optLong("used", 0);
                JSONArray devices = mine.optJSONArray("devices");
                String myId = deviceId(c);
                long myReported = 0;
                long myOffset = 0;
                if (devices != null) {
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject d = devices.optJSONObject(i);
                        // If this device is listed more than once, the last matching entry wins.
                        if (d != null && myId.equals(d.optString("device_id"))) {
                            myReported = d.optLong("seconds", 0);
                            myOffset = d.optLong("offset", 0);
                        }
                    }
                }
                // UsageMath.mergeOffset receives the stored offset, its week, the new week and the
                // server's offset for this device.
                long newOffset = UsageMath.mergeOffset(p.getString("offset_week", null), p.getLong("offset_seconds", 0), newWeekId, myOffset);
                editor.putString("offset_week", newWeekId).putLong("offset_seconds", newOffset);
                // Example: a total of 5000 and an effective share of 1500 for this device store
                // 3500 for the others. A negative difference is stored as 0.
                editor.putString("server_week", newWeekId)
                        .putLong("others_seconds", Math.max(0, total - UsageMath.effective(myReported, myOffset)))
                        .putBoolean("server_locked", mine.optBoolean("locked", false));
            }
            editor.apply();
            // The flush runs only when both ids are known and differ, so the first fetch with no
            // prior cache never flushes.
            if (oldWeekId != null && newWeekId != null && !oldWeekId.equals(newWeekId)) {
                // oldState was read before the new state was cached, so it still describes the
                // week that just ended.
                flushPreviousWeek(c, oldState, timeoutMs);
            }
            return true;
        } catch (Exception e) {
            Log.i(TAG, "state fetch failed: " + e);
            return false;
        }
    }

    /** Upload the previous week's final raw count. */
    private static void flushPreviousWeek(Context c, JSONObject cached, int timeoutMs) {
        try {
            // Counts the old week's bounds against events up to now, with the same free defaults
            // as week().
            JSONObject w = cached.getJSONObject("week");
            JSONObject free = w.optJSONObject("free");
            long now = System.currentTimeMillis();
            Count count = count(c, gamePackage(c), w.optLong("start"), w.optLong("end"),
                    free != null ? free.optLong("start") : 0,
                    free != null ? free.optLong("end") : 0,
                    free != null ? free.optLong("free_seconds", 3600) : 0, now);
            if (count.ok) {
                // tracking_ok is sent as true here, and paused reflects the current pause state.
                postUsage(c, w.optString("id"), count.counted, true, isPaused(c), timeoutMs);
            }
        } catch (Exception e) {
            Log.i(TAG, "previous-week flush failed: " + e);
        }
    }

    static JSONObject postUsage(Context c, String weekId, long countedSeconds,
                                boolean trackingOk, boolean paused, int timeoutMs) {
        SharedPreferences p = prefs(c);
        String who = p.getString("who", null);
        String pin = p.getString("pin", null);
        // Returns null without a player, pin or week id, and also when the request throws.
        // Otherwise it returns the server's reply, which may be an error.
        if (who == null || pin == null || weekId == null) {
            return null;
        }
        try {
            return http("POST", API, new JSONObject()
                    .put("action", "usage")
                    .put("who", who)
                    .put("pin", pin)
                    .put("device_id", deviceId(c))
                    .put("platform", "android")
                    .put("label", deviceLabel())
                    .put("week_id", weekId)
                    .put("seconds", Math.max(0, countedSeconds))
                    .put("tracking_ok", trackingOk)
                    .put("paused", paused), timeoutMs);
        } catch (Exception e) {
            Log.i(TAG, "usage post failed: " + e);
            return null;
        }
    }

    /** Full sync: refresh state (offsets + flush), then upload this week's usage. */
    static Snapshot sync(Context c, int timeoutMs) {
        synchronized (SYNC_LOCK) {
            // A failed fetch is not fatal: the snapshot then works from the older cache or a
            // rolled-forward week.
            fetchState(c, timeoutMs);
            Snapshot s = snapshot(c);
            SharedPreferences p = prefs(c);
            // Without a player, pin or week there is nothing to upload, so the local snapshot is
            // returned.
            if (s.who == null || p.getString("pin", null) == null || s.weekId == null) {
                return s;
            }
            // a locked device is not reported as paused
            JSONObject res = postUsage(c, s.weekId, s.rawCounted, s.trackingOk,
                    s.paused && !s.locked, timeoutMs);
            SharedPreferences.Editor editor = p.edit();
            if (res != null && res.optBoolean("ok")) {
                // last_sync is stored in seconds and a previous error is cleared.
                editor.putLong("last_sync", System.currentTimeMillis() / 1000).remove("last_error");
                // The server may name a different week than the one sent, and the offset is merged
                // for the week it names.
                String resWeek = res.optString("week_id", s.weekId);
                long mergeOff = UsageMath.mergeOffset(p.getString("offset_week", null), p.getLong("offset_seconds", 0), resWeek, res.optLong("device_offset", 0));
                editor.putString("offset_week", resWeek).putLong("offset_seconds", mergeOff);
                // the server figures are stored only for the week the response names
                if (resWeek.equals(s.weekId)) {
                    long effective = UsageMath.effective(s.rawCounted, mergeOff);
                    // If the reply has no used figure, the device's own effective count is
                    // assumed, which stores 0 for the others.
                    long serverUsed = res.optLong("used", effective);
                    editor.putString("server_week", resWeek)
                            .putLong("others_seconds", Math.max(0, serverUsed - effective))
                            .putBoolean("server_locked", res.optBoolean("locked", false));
                }
            } else if (res != null) {
                editor.putString("last_error", res.optString("error", "sync failed"));
            } else {
                // A null reply means no usable response, recorded as offline.
                editor.putString("last_error", "offline");
            }
            editor.apply();
            // A second snapshot picks up the offset and server figures just written, because apply
            // updates the in-memory preferences at once.
            return snapshot(c);
        }
    }
}

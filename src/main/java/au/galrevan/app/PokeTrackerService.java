/*
 * Enforces a weekly PokéOne play budget from a foreground service. Each start posts the ongoing
 * notification and then schedules a tick on a worker HandlerThread every ten seconds. Each tick
 * reads a PokeStore snapshot, applies queued pause or resume commands, decides whether to sync,
 * and refreshes the status notification. It also posts a once-per-week warning and asks the main
 * thread to show or remove a full-screen lock or pause overlay. pendingAction and syncRequested
 * are volatile because the main thread writes them while the worker reads them; overlay fields
 * change only in main-thread posts.
 */
package au.galrevan.app;

import static au.galrevan.app.UsageMath.humanDuration;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

public class PokeTrackerService extends Service {
    static final String CH_STATUS = "pokeone_status";
    static final String CH_ALERT = "pokeone_alert";
    static final int ID_ONGOING = 7101;
    static final int ID_WARN = 7102;

    /**
     * Besides pacing the loop, this value is passed to PokeStore.sync as an int on every sync
     * call.
     */
    static final long TICK_MS = 10_000L;       /* tick interval */
    /**
     * Both cadences are in seconds, because they are compared against now, which step computes in
     * epoch seconds.
     */
    static final long SYNC_FG_S = 60L;         /* fg sync cadence */
    static final long SYNC_IDLE_S = 30 * 60L;  /* sync cadence otherwise */
    static final String EXTRA_SYNC = "sync";
    static final String ACTION_PAUSE = "au.galrevan.app.POKE_PAUSE";
    static final String ACTION_RESUME = "au.galrevan.app.POKE_RESUME";

    /**
     * These values serve two roles: overlayMode, and lastActionKind, where MODE_LOCK means the
     * notification offers Pause, MODE_PAUSE offers Resume and MODE_NONE offers no button.
     */
    static final int MODE_NONE = 0;
    static final int MODE_LOCK = 1;
    static final int MODE_PAUSE = 2;

    private final Handler main = new Handler(Looper.getMainLooper());
    private HandlerThread worker;
    private Handler background;

    /* overlay (main thread only) */
    private View overlay;
    private TextView overlaySub;
    private int overlayMode = MODE_NONE;
    private boolean destroyed = false;

    /* tick state */
    private volatile String pendingAction = null;
    /**
     * Starts at -1, which matches no mode, so the first tick always rebuilds the notification.
     */
    private int lastActionKind = -1;
    private boolean wasForeground = false;
    private volatile boolean syncRequested = false;
    private String lastText = null;

    /**
     * Any exception from starting the service is logged and swallowed, so callers never see a
     * refused start.
     */
    static void start(Context ctx, boolean sync) {
        Intent i = new Intent(ctx, PokeTrackerService.class).putExtra(EXTRA_SYNC, sync);
        try {
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception e) {
            Log.w("PokeOne", "tracker start refused: " + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
        worker = new HandlerThread("PokeTracker");
        worker.start();
        background = new Handler(worker.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* must promote on every start: every start-path promises a
           startForegroundService */
        goForeground(lastText != null ? lastText : "PokéOne tracker running");
        // This check comes after goForeground so the foreground promise is kept even when the
        // service stops at once.
        if (!PokeStore.configured(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PAUSE.equals(action) || ACTION_RESUME.equals(action)) {
            pendingAction = action;
            syncRequested = true;  /* act on it in the next tick */
        }
        // A null intent is how the system restarts a START_STICKY service, so a sync is forced
        // then.
        if (intent == null || intent.getBooleanExtra(EXTRA_SYNC, false))
            syncRequested = true;
        // Removing before posting keeps one tick chain alive; otherwise every start would add
        // another self-reposting loop.
        background.removeCallbacks(tick);
        background.post(tick);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops queued and delayed ticks; quitSafely lets a tick already running finish.
        background.removeCallbacksAndMessages(null);
        worker.quitSafely();
        // A tick that is still running may post showOverlay after this removal; it shows nothing.
        destroyed = true;
        // Posted so it runs after any overlay posts already queued on the main looper.
        main.post(this::removeOverlay);
        super.onDestroy();
    }

    /* ---- tick loop: the single decision point ---- */

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            try {
                step();
            } catch (Exception e) {
                Log.w("PokeOne", "tick failed", e);
            }
            // The repost happens even after an exception, so a failing step never ends the loop;
            // the delay counts from the end of the step.
            background.postDelayed(this, TICK_MS);
        }
    };

    private void step() {
        /* no config any more: drop the overlay and stop */
        if (!PokeStore.configured(this)) {
            main.post(this::removeOverlay);
            stopSelf();
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With the screen off, the rest of the tick is skipped unless a sync was requested, which
        // lets pause/resume commands still go through.
        if (pm != null && !pm.isInteractive() && !syncRequested) {
            /* screen off: flush once after foreground use, drop the overlay */
            if (wasForeground) {
                // Cleared before syncing, so only one flush follows a foreground session.
                wasForeground = false;
                PokeStore.sync(this, (int) TICK_MS);
            }
            main.post(this::removeOverlay);
            return;
        }

        SharedPreferences prefs = PokeStore.prefs(this);
        long now = System.currentTimeMillis() / 1000L;
        long lastSync = prefs.getLong("last_sync", 0L);
        long lastAttempt = prefs.getLong("last_sync_attempt", 0L);

        /* apply pending pause/resume commands first */
        PokeStore.Snapshot pre = PokeStore.snapshot(this);
        // The command is taken and cleared in one pass, so each queued action is applied at most
        // once.
        String action = pendingAction;
        pendingAction = null;
        if (ACTION_RESUME.equals(action)) {
            PokeStore.resume(this);
            pre = PokeStore.snapshot(this);
        } else if (ACTION_PAUSE.equals(action) && !pre.locked) {
            PokeStore.pause(this);
            pre = PokeStore.snapshot(this);
        }
        /* a lock overrides a pause */
        if (pre.locked && pre.paused) {
            PokeStore.resume(this);
            pre = PokeStore.snapshot(this);
        }

        // The overlay is applied before any network sync so a lock or pause shows without waiting;
        // it is applied again at the end from the post-sync snapshot.
        applyOverlay(pre, now);
        boolean fg = pre.foreground;

        /* sync when asked, on the fg cadence, on leaving the game, on the
           idle cadence, or while no week is known */
        boolean due = syncRequested;
        // Example: in foreground with lastSync 1000, lastAttempt 1030 and now 1090, max is 1030
        // and 60 >= 60, so a sync is due.
        due = due || (fg && now - Math.max(lastSync, lastAttempt) >= SYNC_FG_S);
        due = due || (!fg && wasForeground);
        due = due || (now - Math.max(lastSync, lastAttempt) >= SYNC_IDLE_S);
        due = due || pre.weekId == null;
        /* without tracking or a week, retry at most once per SYNC_FG_S
           unless a sync was requested */
        boolean gated = due && !(pre.trackingOk && pre.weekId != null)
                && !syncRequested && now - lastAttempt < SYNC_FG_S;
        // Example: tracking not OK, no sync requested, last attempt 20 s ago: gated, so no sync;
        // after 60 s it retries.
        if (gated) due = false;
        if (due) {
            syncRequested = false;
            // The attempt is stamped before syncing, so a failed sync still counts toward the
            // retry gate.
            prefs.edit().putLong("last_sync_attempt", now).apply();
            // The sync's snapshot replaces the pre-sync one for the rest of the step.
            pre = PokeStore.sync(this, (int) TICK_MS);
            fg = pre.foreground;
        }
        // Feeds the leaving-the-game trigger and the screen-off flush on later ticks.
        wasForeground = fg;

        PokeStore.Snapshot snap = pre;
        String text;
        if (!snap.trackingOk) {
            text = "PokéOne: usage access needed (open Nerd League)";
        } else if (snap.weekId == null) {
            text = "PokéOne: waiting for the league server";
        } else if (snap.locked) {
            text = "PokéOne: week's up. Resets in "
                    + humanDuration(snap.weekEnd - now);
        } else if (snap.paused) {
            text = "PokéOne: paused, " + humanDuration(snap.remaining)
                    + " left this week";
        } else {
            text = "PokéOne: " + humanDuration(snap.remaining)
                    + " left this week";
        }
        // Locked shows no button, paused shows Resume, anything else shows Pause.
        int kind = snap.locked ? MODE_NONE
                : (snap.paused ? MODE_PAUSE : MODE_LOCK);
        // Reposts only when the text or button changes, and lastActionKind is set before
        // goForeground reads it.
        if (!text.equals(lastText) || kind != lastActionKind) {
            lastText = text;
            lastActionKind = kind;
            goForeground(text);
        }

        /* one warning per week, in foreground */
        if (fg && snap.weekId != null && !snap.locked
                && snap.remaining <= snap.warn
                && !snap.weekId.equals(prefs.getString("warned_week", null))) {
            // Stored in prefs before warning, so a weekId is warned once even across service
            // restarts.
            prefs.edit().putString("warned_week", snap.weekId).apply();
            warn(snap.remaining);
        }
        applyOverlay(snap, now);
    }

    /* ---- overlay decisions, from one snapshot ---- */

    private void applyOverlay(PokeStore.Snapshot s, long now) {
        // Locked is checked first; step already clears a pause that coexists with a lock.
        if (s.foreground && s.locked) {
            String sub = "See you Tuesday. Resets in "
                    + humanDuration(s.weekEnd - now) + ".";
            main.post(() -> showOverlay(MODE_LOCK, sub));
        } else if (s.foreground && s.paused) {
            // A missing pausedSince gives 0 and shows "just now"; example: ago 45 gives "just
            // now", 3700 gives "1h 1m ago".
            long ago = s.pausedSince != null ? now - s.pausedSince : 0;
            String sub = "Paused " + (ago < 60
                            ? "just now" : humanDuration(ago) + " ago")
                    + ". " + humanDuration(s.remaining) + " left this week.";
            main.post(() -> showOverlay(MODE_PAUSE, sub));
        } else {
            main.post(this::removeOverlay);
        }
    }

    /* ---- helpers ---- */

    /** Queues an action and runs a tick right away. */
    private void kick(String action) {
        pendingAction = action;
        syncRequested = true;
        background.removeCallbacks(tick);
        background.post(tick);
    }

    private void createChannels() {
        // Notification channels exist only from Android O; on earlier versions the builders ignore
        // the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel status = new NotificationChannel(CH_STATUS,
                "PokéOne time left", NotificationManager.IMPORTANCE_LOW);
        status.setDescription("Ongoing: how much PokéOne time is left this week");
        status.setShowBadge(false);
        nm.createNotificationChannel(status);
        NotificationChannel warn = new NotificationChannel(CH_ALERT,
                "PokéOne warnings", NotificationManager.IMPORTANCE_HIGH);
        warn.setDescription("15 minutes left this week");
        nm.createNotificationChannel(warn);
    }

    private PendingIntent openApp() {
        Intent launch = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for both notifications.
        return PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent serviceAction(String action, int rc) {
        Intent i = new Intent(this, PokeTrackerService.class).setAction(action);
        // getForegroundService is used on O and later because onStartCommand always promotes to
        // foreground.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(this, rc, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getService(this, rc, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Serves both the first promotion and later updates: startForeground with the same ID replaces
     * the shown notification.
     */
    private void goForeground(String text) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_STATUS)
                .setSmallIcon(R.drawable.ic_stat_pokeone)
                .setContentTitle("Nerd League")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setContentIntent(openApp());
        if (lastActionKind == MODE_LOCK) {
            b.addAction(0, "Pause", serviceAction(ACTION_PAUSE, 1));
        } else if (lastActionKind == MODE_PAUSE) {
            b.addAction(0, "Resume", serviceAction(ACTION_RESUME, 2));
        }
        Notification n = b.build();
        // The special-use type is passed only on API 34 and later; 0 elsewhere.
        int fgType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
        try {
            ServiceCompat.startForeground(this, ID_ONGOING, n, fgType);
        } catch (Exception e) {
            Log.w("PokeOne", "startForeground failed: " + e);
        }
    }

    private void warn(long remaining) {
        NotificationManager nm = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        Notification n = new NotificationCompat.Builder(this, CH_ALERT)
                .setSmallIcon(R.drawable.ic_stat_pokeone)
                .setContentTitle("PokéOne: " + humanDuration(remaining)
                        + " left this week")
                .setContentText("The game locks at 3 hours. Save soon.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(openApp())
                .build();
        try {
            // Uses its own ID, so it never replaces the ongoing notification.
            nm.notify(ID_WARN, n);
        } catch (SecurityException e) {
            /* notifications not permitted: no warning */
        }
    }

    /* ---- full-screen lock/pause surface ---- */

    private void showOverlay(int mode, String subtext) {
        // After destroy, or when PokeStore.hasOverlay is false, nothing is shown.
        if (destroyed || !PokeStore.hasOverlay(this)) return;
        // Same mode already shown: only the subtext changes, so the window is not re-added every
        // tick.
        if (overlay != null && overlayMode == mode) {
            overlaySub.setText(subtext);
            return;
        }
        // A different mode replaces the whole card.
        removeOverlay();
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackgroundColor(Color.parseColor("#0b0f1a"));
        int pad = (int) (32 * dp);
        card.setPadding(pad, pad, pad, pad);
        // Clickable, so touches on the card never reach the app below.
        card.setClickable(true); /* swallows touches */

        TextView head = new TextView(this);
        head.setText(mode == MODE_PAUSE ? "⏸ Paused, your clock is stopped"
                : "Week's up.");
        head.setTextColor(Color.WHITE);
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, mode == MODE_PAUSE ? 32 : 44);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setGravity(Gravity.CENTER);
        card.addView(head);

        overlaySub = new TextView(this);
        overlaySub.setText(subtext);
        overlaySub.setTextColor(Color.parseColor("#c9d1e3"));
        overlaySub.setTextSize(20);
        overlaySub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        subl.topMargin = (int) (16 * dp);
        card.addView(overlaySub, subl);

        if (mode == MODE_PAUSE) {
            /* resume straight from the overlay */
            Button resume = new Button(this);
            resume.setText("Resume");
            resume.setTextSize(20);
            resume.setAllCaps(false);
            LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rl.topMargin = (int) (40 * dp);
            card.addView(resume, rl);
            // The overlay goes at once; the kicked tick applies the resume and redraws from the
            // new state.
            resume.setOnClickListener(v -> {
                removeOverlay();
                kick(ACTION_RESUME);
            });
        }

        Button home = new Button(this);
        home.setText("Go home");
        home.setTextSize(18);
        home.setAllCaps(false);
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hl.topMargin = (int) ((mode == MODE_PAUSE ? 16 : 40) * dp);
        card.addView(home, hl);
        home.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The overlay is removed even if launching home fails; a later tick shows it again
            // while the game stays in foreground and locked.
            try { startActivity(i); } catch (Exception ignored) {}
            removeOverlay();
        });

        // From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.OPAQUE);
        lp.gravity = Gravity.CENTER;
        try {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(card, lp);
            overlay = card;
            overlayMode = mode;
        } catch (Exception e) {
            Log.w("PokeOne", "overlay failed: " + e);
            // On failure the notification alone carries the state, and the next tick tries again.
            overlay = null; /* notification-only fallback */
            overlaySub = null;
        }
    }

    /**
     * Safe to call repeatedly; resetting the mode makes the next showOverlay build a fresh card.
     */
    private void removeOverlay() {
        if (overlay == null) return;
        try {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay);
        } catch (Exception ignored) {}
        overlay = null;
        overlaySub = null;
        overlayMode = MODE_NONE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}

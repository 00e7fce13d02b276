package au.galrevan.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The "PokeOne" Capacitor plugin: the bridge between the web UI and the native
 * usage tracker.
 *
 * Work that may block (store access, sync, launching the game) runs on a worker
 * thread so the JS bridge never blocks.
 */
@CapacitorPlugin(name = "PokeOne")
public class PokeOnePlugin extends Plugin {

  /**
   * Request code passed with the POST_NOTIFICATIONS request.
   */
  private static final int NOTIF_REQ = 4711;
  /**
   * Static, so the single ask is shared by every plugin instance in the process.
   */
  private static boolean askedNotifications = false;

  // ---------------------------------------------------------------------** status

  /** Current state. Also re-arms the tracker when configured. */
  @PluginMethod
  public void status(final PluginCall call) {
    bg(() -> {
      ensureTracker(false);
      call.resolve(statusJson(PokeStore.snapshot(getContext())));
    });
  }

  // ---------------------------------------------------------------------** setUser

  /** Store who/pin then sync right away so the first screen has real numbers. */
  @PluginMethod
  public void setUser(final PluginCall call) {
    // Both values are checked before anything is written, so a reject leaves the stored user
    // untouched.
    final String who = call.getString("who");
    final String pin = call.getString("pin");
    if (who == null || !PokeStore.isPlayer(who)) { call.reject("who must be Alex, Sam or Jamie"); return; }
    if (pin == null || pin.isEmpty()) { call.reject("pin required"); return; }
    // The persisted derived values belong to the old user: clear them.
    PokeStore.prefs(getContext()).edit()
        .putString("who", who).putString("pin", pin)
        .remove("server_week").remove("others_seconds").remove("server_locked")
        .apply();
    // SharedPreferences apply() updates memory at once, so the worker's sync already sees the new
    // who and pin.
    bg(() -> {
      // The sync here gets 10000, while play() uses 5000.
      PokeStore.Snapshot s = PokeStore.sync(getContext(), 10000);
      ensureTracker(false);
      call.resolve(statusJson(s));
    });
  }

  // ---------------------------------------------------------------------** pickGame

  /** Lists the user's launchable apps (Poké suggested) for the in-app picker. */
  @PluginMethod
  public void pickGame(final PluginCall call) {
    // The picker dialog needs an Activity, so this is checked up front and captured for the UI
    // thread.
    final Activity act = getActivity();
    if (act == null) { call.reject("no activity"); return; }
    bg(() -> {
      final List<AppRow> apps = launchableApps(act);
      // The package scan runs on the worker, but the dialog must be built on the UI thread.
      act.runOnUiThread(() -> showPicker(act, apps, call));
    });
  }

  // ------------------------------------------------------------** openPermissions

  /** Deep-links to the settings pages only (no in-app rationale copy). */
  @PluginMethod
  public void openPermissions(final PluginCall call) {
    // With no "which", the usage-access page is opened.
    final String which = call.getString("which", "usage");
    final Context ctx = getContext();
    Intent intent;
    if ("overlay".equals(which)) {
      intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + ctx.getPackageName()));
    } else if ("usage".equals(which)) {
      // Use the app-specific entry where it resolves.
      intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
      Intent perApp = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS,
          Uri.parse("package:" + ctx.getPackageName()));
      // If the per-app entry doesn't resolve, the generic usage-access list is kept.
      if (perApp.resolveActivity(ctx.getPackageManager()) != null) intent = perApp;
    } else {
      call.reject("which must be usage or overlay"); return;
    }
    // If the first start fails, each kind is retried once with its generic intent, which has no
    // package Uri.
    boolean opened = start(intent);
    if (!opened && "usage".equals(which)) opened = start(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    if (!opened && "overlay".equals(which)) opened = start(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
    JSObject res = new JSObject();
    // Once "which" is valid, the call always resolves and reports through "opened".
    res.put("opened", opened);
    call.resolve(res);
  }

  // ---------------------------------------------------------------------** play

  /** Pre-flight checks (unconfigured game / missing permissions / account
   *  locked) so the game is only launched when it can count. Resumes the week
   *  then launches. */
  @PluginMethod
  public void play(final PluginCall call) {
    bg(() -> {
      Context ctx = getContext();
      JSObject res = new JSObject();
      // Checks run in order: configured, then permissions, then lock. The first failing check sets
      // "reason".
      if (!PokeStore.configured(ctx)) {
        call.resolve(res.put("started", false).put("reason", "not_configured")); return;
      }
      if (!PokeStore.hasUsageAccess(ctx) || !PokeStore.hasOverlay(ctx)) {
        call.resolve(res.put("started", false).put("reason", "permissions")); return;
      }
      // Resume and sync before anything counts.
      PokeStore.resume(ctx);
      PokeStore.Snapshot s = PokeStore.sync(ctx, 5000);
      if (s.locked) {
        call.resolve(res.put("started", false).put("reason", "locked")); return;
      }
      // The tracker is re-armed with a reset before the game starts.
      ensureTracker(true);
      Intent launch = PokeStore.launchIntent(ctx);
      // A missing launch intent and a failed start both report "not_configured".
      if (launch == null) {
        call.resolve(res.put("started", false).put("reason", "not_configured")); return;
      }
      // Started from a plain Context, so NEW_TASK is required.
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try { ctx.startActivity(launch); }
      catch (Exception e) { call.resolve(res.put("started", false).put("reason", "not_configured")); return; }
      call.resolve(res.put("started", true));
    });
  }

  // ---------------------------------------------------------------------** pause

  /** Pauses the week, refusing if the account is locked. */
  @PluginMethod
  public void pause(final PluginCall call) {
    bg(() -> {
      Context ctx = getContext();
      // The lock check uses the stored snapshot, without syncing.
      PokeStore.Snapshot last = PokeStore.snapshot(ctx);
      if (last.locked) {
        JSObject s = statusJson(last);
        s.put("pause_refused", "locked");
        call.resolve(s); return;
      }
      PokeStore.pause(ctx);
      if (PokeStore.configured(ctx)) PokeTrackerService.start(ctx, true);
      // A fresh snapshot is taken so the reply reflects the pause just applied.
      call.resolve(statusJson(PokeStore.snapshot(ctx)));
    });
  }

  // ---------------------------------------------------------------------** resume

  @PluginMethod
  public void resume(final PluginCall call) {
    bg(() -> {
      Context ctx = getContext();
      PokeStore.resume(ctx);
      if (PokeStore.configured(ctx)) PokeTrackerService.start(ctx, true);
      call.resolve(statusJson(PokeStore.snapshot(ctx)));
    });
  }

  // ---------------------------------------------------------------------** sync

  @PluginMethod
  public void sync(final PluginCall call) {
    bg(() -> call.resolve(statusJson(PokeStore.sync(getContext(), 10000))));
  }

  // ---------------------------------------------------------------------** helpers

  /** Run off the bridge thread so blocking work never stalls the JS<->native
   *  bridge. */
  private void bg(final Runnable r) {
    // Each call gets its own thread with no queue, so calls can overlap and finish in any order.
    new Thread(r, "PokeOnePlugin").start();
  }

  /** Start an Activity from a plugin method. Prefers the host Activity; falls
   *  back to the app Context with NEW_TASK when there's no Activity.
   *  ActivityNotFoundException/SecurityException resolve to false instead of
   *  crashing. */
  private boolean start(Intent intent) {
    // Only ActivityNotFoundException and SecurityException become false. Any other exception
    // propagates.
    try {
      Activity act = getActivity();
      if (act != null) act.startActivity(intent);
      else { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); getContext().startActivity(intent); }
      return true;
    } catch (ActivityNotFoundException | SecurityException e) {
      return false;
    }
  }

  private void ensureTracker(boolean resetAccrual) {
    Context ctx = getContext();
    // The notification ask happens whether or not the tracker is configured.
    askNotificationsOnce();
    if (PokeStore.configured(ctx)) PokeTrackerService.start(ctx, resetAccrual);
  }

  /** Ask for notification permission at most once per process (Android 13+). */
  private void askNotificationsOnce() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never ask.
    if (askedNotifications || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    Activity act = getActivity();
    if (act == null) return;
    if (ContextCompat.checkSelfPermission(act, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) {
      // An already granted permission also latches, so later calls skip the check.
      askedNotifications = true;
      return;
    }
    // Only latch once the dialog is really requested (activity present), so a
    // call without an activity doesn't use up the one ask.
    askedNotifications = true;
    // Callers run on worker threads, so the request is posted to the UI thread.
    act.runOnUiThread(() ->
        ActivityCompat.requestPermissions(act,
            new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIF_REQ));
  }

  private JSObject gameJson() {
    Context ctx = getContext();
    JSObject g = new JSObject();
    boolean configured = PokeStore.gameConfigured(ctx);
    g.put("configured", configured);
    String label = configured ? PokeStore.gameLabel(ctx) : null;
    // org.json drops a key set to null, so JSONObject.NULL keeps "label" present as JSON null.
    g.put("label", label != null ? label : JSONObject.NULL);
    return g;
  }

  /** The full device-status object, built from a Snapshot plus permission,
   *  version and last-error info. */
  private JSObject statusJson(PokeStore.Snapshot s) {
    Context ctx = getContext();
    JSObject o = new JSObject();
    o.put("platform", "android");
    o.put("version", appVersion(ctx));
    // The same NULL substitution keeps every nullable key in the object.
    o.put("who", s.who != null ? s.who : JSONObject.NULL);
    o.put("game", gameJson());
    JSObject perms = new JSObject();
    perms.put("usage", PokeStore.hasUsageAccess(ctx));
    perms.put("overlay", PokeStore.hasOverlay(ctx));
    o.put("perms", perms);
    o.put("week_id", s.weekId != null ? s.weekId : JSONObject.NULL);
    o.put("counted", s.counted);
    o.put("remaining", s.remaining);
    o.put("locked", s.locked);
    o.put("running", s.foreground);
    o.put("tracking_ok", s.trackingOk);
    o.put("last_sync", s.lastSync != null ? s.lastSync : JSONObject.NULL);
    o.put("paused", s.paused);
    o.put("paused_since", s.pausedSince != null ? s.pausedSince : JSONObject.NULL);
    o.put("cap_seconds", s.cap);
    o.put("offset", s.offset);
    o.put("raw_counted", s.rawCounted);
    o.put("device_id", PokeStore.deviceId(ctx));
    // last_error is read straight from prefs rather than from the Snapshot.
    String lastError = PokeStore.prefs(ctx).getString("last_error", null);
    o.put("last_error", lastError != null ? lastError : JSONObject.NULL);
    return o;
  }

  /** The app's versionName, or "?" if it can't be read. */
  static String appVersion(Context ctx) {
    // Any failure returns "?", but a null versionName is returned as is.
    try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
    catch (Exception e) { return "?"; }
  }

  // ---------------------------------------------------------------------** app picker

  private static final class AppRow {
    String pkg, label;
    ResolveInfo ri;
    boolean poke;
  }

  /** Every launchable app except ourselves, Poké matches on top, alphabetical
   *  otherwise. */
  private static List<AppRow> launchableApps(Context ctx) {
    PackageManager pm = ctx.getPackageManager();
    List<ResolveInfo> raw = pm.queryIntentActivities(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
    List<AppRow> rows = new ArrayList<>();
    // An app with several launcher activities appears once, keeping the first ResolveInfo
    // returned.
    List<String> seen = new ArrayList<>();
    for (ResolveInfo ri : raw) {
      if (ri.activityInfo == null) continue;
      String pkg = ri.activityInfo.packageName;
      // This app is left out of its own picker.
      if (pkg.equals(ctx.getPackageName()) || seen.contains(pkg)) continue;
      seen.add(pkg);
      AppRow r = new AppRow();
      r.pkg = pkg;
      CharSequence lbl = ri.loadLabel(pm);
      // A missing label falls back to the package name, so label is never null when sorting.
      r.label = lbl != null ? lbl.toString() : pkg;
      // Locale.ROOT keeps lowercasing independent of the device locale.
      String ll = r.label.toLowerCase(Locale.ROOT);
      r.poke = ll.contains("poke") || ll.contains("poké");
      r.ri = ri;
      rows.add(r);
    }
    // Poké matches come first, then labels are compared case-insensitively. Collections.sort is
    // stable, so equal labels keep query order.
    Collections.sort(rows, (a, b) -> {
      if (a.poke != b.poke) return a.poke ? -1 : 1;
      return a.label.compareToIgnoreCase(b.label);
    });
    return rows;
  }

  /**
   * Shows the "which app is PokéOne?" picker on the UI thread. A single Poké
   * match is suggested (highlighted + its own button) but never auto-picked.
   * The result (or a cancel) sends the fresh gameJson back on {@code call}
   * exactly once.
   */
  private void showPicker(final Activity act, final List<AppRow> rows, final PluginCall call) {
    // May be null when no game has been chosen. r.pkg.equals(null) is then always false.
    final String current = PokeStore.gamePackage(act);
    // With zero or several Poké matches, nothing is suggested and no "Use" button is added.
    final AppRow suggested = /* exactly one Poké match only: else nothing is suggested */
        (rows.stream().filter(r -> r.poke).count() == 1)
            ? rows.stream().filter(r -> r.poke).findFirst().get() : null;
    // An array so the lambdas can set it. Picking an item or the positive button also dismisses
    // the dialog, which fires the dismiss listener as well.
    final boolean[] done = {false}; // make sure call.resolve runs exactly once

    // Example: at density 2.0, pad is 24 px and the icon is 80 px square.
    final float dp = act.getResources().getDisplayMetrics().density;
    // An alpha of 60 out of 255 gives a faint gold highlight.
    final int gold = Color.argb(60, 0xFF, 0xCB, 0x05);

    BaseAdapter adapter = new BaseAdapter() {
      @Override public int getCount() { return rows.size(); }
      @Override public Object getItem(int i) { return rows.get(i); }
      @Override public long getItemId(int i) { return i; }
      @Override public View getView(int i, View cv, ViewGroup parent) {
        // Build the row once per recycled convertView; reuse its children.
        LinearLayout row;
        ImageView icon;
        TextView label;
        // A recycled row is read back as child 0 = icon and child 1 = label, which must match the
        // addView order below.
        if (cv instanceof LinearLayout) {
          row = (LinearLayout) cv;
          icon = (ImageView) row.getChildAt(0);
          label = (TextView) row.getChildAt(1);
        } else {
          row = new LinearLayout(act);
          row.setOrientation(LinearLayout.HORIZONTAL);
          row.setGravity(Gravity.CENTER_VERTICAL);
          int pad = (int) (12 * dp);
          row.setPadding(pad * 2, pad, pad * 2, pad);
          icon = new ImageView(act);
          int sz = (int) (40 * dp);
          LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(sz, sz);
          ip.setMarginEnd(pad + pad / 2);
          row.addView(icon, ip);
          label = new TextView(act);
          label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
          row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        AppRow r = rows.get(i);
        Drawable d = null;
        // A failed icon load sets null, which also clears a recycled row's old icon.
        try { d = r.ri.loadIcon(act.getPackageManager()); } catch (Exception ignored) {}
        icon.setImageDrawable(d);

        boolean isCurrent = r.pkg.equals(current);
        // Text, typeface and background are set on every bind because rows are recycled.
        // "(current)" takes precedence over "(suggested)".
        label.setText(r.label + (isCurrent ? "  (current)" : (r == suggested ? "  (suggested)" : "")));
        label.setTypeface(null, (r.poke || isCurrent) ? Typeface.BOLD : Typeface.NORMAL);
        // The current app is highlighted only when there is no suggestion.
        row.setBackgroundColor((r == suggested || (isCurrent && suggested == null)) ? gold : Color.TRANSPARENT);
        return row;
      }
    };

    // With no rows the list is empty. Cancel or dismiss still resolves the call.
    AlertDialog.Builder b = new AlertDialog.Builder(act)
        .setTitle(rows.isEmpty() ? "No apps found" : "Which app is PokéOne?")
        .setAdapter(adapter, (dialog, w) -> {
          // choose() runs on the UI thread here, including its ensureTracker call.
          choose(rows.get(w));
          if (!done[0]) { done[0] = true; call.resolve(gameJson()); }
        })
        .setNegativeButton("Cancel", null)
        .setOnDismissListener(dlg -> {    // covers outside-tap + any dismiss path
          // A dismiss without a choice resolves with the unchanged game state.
          if (!done[0]) { done[0] = true; call.resolve(gameJson()); }
        });
    if (suggested != null) {
      b.setPositiveButton("Use " + suggested.label, (dd, w) -> {
        choose(suggested);
        if (!done[0]) { done[0] = true; call.resolve(gameJson()); }
      });
    }
    b.show();
  }

  private void choose(AppRow r) {
    // The label is stored along with the package so gameJson can report it.
    PokeStore.prefs(getContext()).edit()
        .putString("package", r.pkg)
        .putString("game_label", r.label)
        .apply();
    ensureTracker(false);
  }
}

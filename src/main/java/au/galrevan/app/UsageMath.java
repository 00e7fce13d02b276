package au.galrevan.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure interval arithmetic for the weekly screen time quota.
 */
public final class UsageMath {
    private UsageMath() {}

    public static final int EV_START = 1;
    public static final int EV_END = 2;
    /** Closes every open span at once. */
    public static final int EV_CUT = 3;

    /**
     * list holds {start, end} pairs in the unit of the event times. countedSeconds expects
     * milliseconds.
     */
    public static final class Intervals {
        public final List<long[]> list;
        /** A start was still open after the last event; its span was
         *  closed at the until bound. */
        public final boolean openAtEnd;

        Intervals(List<long[]> list, boolean openAtEnd) {
            this.list = list;
            this.openAtEnd = openAtEnd;
        }
    }

    /**
     * Foreground intervals from START/END/CUT events: a span opens at the
     * first START while none is open, and closes at the END or CUT that
     * leaves nothing open. A span still open at the end runs to until.
     */
    public static Intervals intervals(long[] ts, int[] kinds, String[] pkgs,
                                      long from, long until) {
        List<long[]> out = new ArrayList<>();
        // Open spans are keyed by package. A null or missing package becomes "", so without
        // packages any END closes the span.
        Set<String> open = new HashSet<>();
        long openStart = -1;
        boolean started = false; // any start seen
        // Entries beyond the shorter of ts and kinds are ignored.
        int n = Math.min(ts.length, kinds.length);
        for (int i = 0; i < n; i++) {
            long tm = ts[i];
            int k = kinds[i];
            String p = pkgs != null && i < pkgs.length && pkgs[i] != null
                    ? pkgs[i] : "";
            if (k == EV_START) {
                if (open.isEmpty()) openStart = tm;
                open.add(p);
                started = true;
            } else if (k == EV_END || k == EV_CUT) {
                boolean was = !open.isEmpty();
                if (k == EV_CUT) open.clear();
                else open.remove(p);
                if (was && open.isEmpty()) {
                    // Zero-length or backwards spans are dropped.
                    if (tm > openStart) out.add(new long[] { openStart, tm });
                    openStart = -1;
                } else if (!was && !started && k == EV_END && tm > from) {
                    /* An END before any START: the span began before the
                       window, so count it from `from`, merged into an
                       interval that already starts there. */
                    if (!out.isEmpty() && out.get(out.size() - 1)[0] == from)
                        out.get(out.size() - 1)[1] = tm;
                    else out.add(new long[] { from, tm });
                }
                /* other unmatched ENDs are ignored */
            }
        }
        boolean openAtEnd = !open.isEmpty();
        // Example: a START at 100 with until at 90 adds no interval, but openAtEnd is still true.
        if (openAtEnd && until > openStart) {
            out.add(new long[] { openStart, until });
        }
        return new Intervals(out, openAtEnd);
    }

    /** Package-blind overload. */
    public static Intervals intervals(long[] ts, int[] kinds,
                                      long from, long until) {
        return intervals(ts, kinds, null, from, until);
    }

    /** Seconds of the intervals inside [wstart, wend), less the part
     *  inside [excl0, excl1), capped at deductSecs. */
    public static long countedSeconds(List<long[]> intervals,
                                      long wstart, long wend,
                                      long excl0, long excl1,
                                      long deductSecs) {
        long gms = 0, dms = 0;
        // The bounds are in seconds and the intervals in milliseconds. Example: a wstart of 1000
        // becomes 1_000_000.
        long ws = wstart * 1000L, we = wend * 1000L;
        long e0 = excl0 * 1000L, e1 = excl1 * 1000L;
        for (long[] iv : intervals) {
            long a = Math.max(iv[0], ws);
            long b = Math.min(iv[1], we);
            if (b <= a) continue;
            gms += b - a;
            long da = Math.max(a, e0), db = Math.min(b, e1);
            if (db > da) dms += db - da;
        }
        // The deduction is capped by the excluded overlap. Example: 3600 s counted, 600 s inside
        // the exclusion and deductSecs of 300 give 3300. A partial second is truncated.
        return Math.max(0, (gms - Math.min(dms, Math.max(0, deductSecs) * 1000L)) / 1000L);
    }

    /**
     * Intervals with every cut span removed; an interval straddling a
     * cut is split around it. Empty intervals and cuts are dropped.
     */
    public static List<long[]> subtract(List<long[]> intervals,
                                        List<long[]> cuts) {
        List<long[]> out = new ArrayList<>();
        for (long[] iv : intervals) {
            // Copies are made, so the caller's arrays are never changed.
            if (iv[1] > iv[0]) out.add(new long[] { iv[0], iv[1] });
        }
        if (cuts == null) return out;
        for (long[] cut : cuts) {
            if (cut[1] <= cut[0]) continue;
            List<long[]> next = new ArrayList<>();
            for (long[] iv : out) {
                // Touching only at an edge counts as no overlap.
                if (cut[1] <= iv[0] || cut[0] >= iv[1]) {
                    next.add(iv);
                    continue;
                }
                if (cut[0] > iv[0]) next.add(new long[] { iv[0], cut[0] });
                if (cut[1] < iv[1]) next.add(new long[] { cut[1], iv[1] });
            }
            out = next;
        }
        return out;
    }

    /** Usage net of a non-negative deduction, floored at zero. */
    public static long effective(long usage, long deduction) {
        return Math.max(0, usage - Math.max(0, deduction));
    }

    /**
     * The deduction applies only while the current package is the held
     * one; otherwise the offset is zero.
     */
    public static long offsetFor(String current, long deduction, String held) {
        return current != null && held != null && current.equals(held)
                ? Math.max(0, deduction) : 0;
    }

    /**
     * Carries the prior offset forward, raised to the deduction while the
     * current package is the held one.
     */
    public static long mergeOffset(String current, long deduction, String held,
                                   long prior) {
        long kept = Math.max(0, prior);
        if (current != null && current.equals(held)) {
            // While held, the offset never falls. Example: a prior of 120 with a deduction of 90
            // stays at 120.
            return Math.max(Math.max(0, deduction), kept);
        }
        return kept;
    }

    /** Budget left after usage and carryover, floored at zero. */
    public static long remaining(long effective, long carryover,
                                 long limitSecs) {
        return Math.max(0, limitSecs - carryover - effective);
    }

    /** Formats as 45m, 4h 12m or 6d 2h. */
    public static String humanDuration(long secs) {
        secs = Math.max(0, secs);
        long d = secs / 86400;
        long h = (secs % 86400) / 3600;
        // Examples: 15120 s gives "4h 12m", 93600 s gives "1d 2h", and anything under 60 s gives
        // "0m".
        long m = (secs % 3600) / 60;
        if (d > 0) return d + "d " + h + "h";
        if (h > 0) return h + "h " + m + "m";
        return m + "m";
    }

    /** Locked when forced, or when usage, alone or with carryover,
     *  reaches the limit. */
    public static boolean locked(boolean forced, long effective,
                                 long carryover, long limitSecs) {
        // The separate effective check still locks when carryover is negative.
        return forced || effective >= limitSecs || carryover + effective >= limitSecs;
    }
}

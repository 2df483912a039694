/*
 * Keeps two small text files in the no-backup directory: a rolling history capped at 48 lines and
 * about 16 KB, and a last-incident file holding a single entry. App events arrive through record,
 * helper status lines through helper and retainedFailure, which accept only lines fully matching a
 * fixed pattern and skip exact repeats. Failures and uncertain outcomes are also written to the
 * incident file, so they survive after routine events push them out of the history. read assembles
 * version, three clocks, the incident and the history into one report. The synchronized entry
 * points serialize append's read-modify-write and the shared last-line fields.
 */
package app.eltabex.seekerquiet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Keeps a short local log of key Advanced Audio events. */
public final class GameAudioDiagnostics {
    /**
     * Each event is written as "app NAME reason=... error=...".
     */
    public enum Event {
        SERVICE_START, CLIENT_FAILURE, STOP_FAILURE, HELPER_ATTACHED,
        HELPER_DEATH_UNKNOWN, HELPER_DEATH_AFTER_STOP, SERVICE_END
    }

    enum Reason {
        NONE, UNKNOWN, HELPER_DIED, NOTIFICATION_PERMISSION, OVERLAP,
        CONSENT_MISSING, HANDOFF_MISSING, RESTORATION_UNCERTAIN,
        INVALID_RESPONSE, INVALID_GAIN, RECOVERY_IO, TRANSPORT
    }

    private static final int MAX_LINES = 48;
    private static final int MAX_BYTES = 16384;
    /**
     * Whole-line matching means only lines of exactly this shape are stored; error fields allow
     * letters and '>' up to 100 characters, the same shape errorKind produces.
     */
    private static final Pattern HELPER = Pattern.compile(
            "seq=\\d+ cause=(ready|low|normal|stop|timeout|poll_failure|command_failure|client_death)"
                    + " result=(restored|uncertain|active) error=[A-Za-z>]{1,100}"
                    + " restore_error=[A-Za-z>]{1,100} uptime_ms=\\d+ elapsed_ms=\\d+ idle_ms=\\d+"
                    + "(?: daemon_group_pid=\\d{1,9})?");
    /**
     * Held in memory only, so duplicate suppression restarts with the process.
     */
    private static String lastHelper = "";
    private static String lastFailure = "";

    private GameAudioDiagnostics() {}

    static synchronized void record(Context context, Event event, Throwable error) {
        // Maps null to NONE, any other error to UNKNOWN, and RemoteException and its subclasses,
        // such as DeadObjectException, to TRANSPORT.
        Reason reason = error == null ? Reason.NONE : Reason.UNKNOWN;
        if (error instanceof RemoteException) reason = Reason.TRANSPORT;
        record(context, event, reason, error);
    }

    static synchronized void record(Context context, Event event, Reason reason,
            Throwable error) {
        String line = "app " + event.name()
                + " reason=" + reason.name()
                + " error=" + errorKind(error);
        append(context, line);
        // Only these three events also replace the incident entry; the others go to the history
        // alone.
        if (event == Event.CLIENT_FAILURE || event == Event.STOP_FAILURE
                || event == Event.HELPER_DEATH_UNKNOWN)
            incident(context, line);
    }

    static synchronized void helper(Context context, String line) {
        // A line identical to the previous accepted one is dropped, so repeated polls reporting
        // the same state log once.
        if (line == null || !HELPER.matcher(line).matches() || line.equals(lastHelper)) return;
        lastHelper = line;
        append(context, "helper " + line);
        // Timeouts, poll or command failures and uncertain restores count as incidents; the other
        // causes and results only reach the history.
        if (line.contains("cause=timeout") || line.contains("cause=poll_failure")
                || line.contains("cause=command_failure")
                || line.contains("result=uncertain"))
            incident(context, "helper " + line);
    }

    static synchronized void retainedFailure(Context context, String line) {
        // lastFailure is updated even when the line is then skipped because helper already logged
        // the same text.
        if (line == null || line.equals(lastFailure) || !HELPER.matcher(line).matches()) return;
        lastFailure = line;
        if (!line.equals(lastHelper)) {
            append(context, "helper retained " + line);
            incident(context, "helper retained " + line);
        }
    }

    /**
     * Walks at most three levels of the cause chain, joined by '>', replacing any class name
     * outside the list with "Exception"; an IOException caused by a custom exception yields
     * "IOException>Exception", so no message text or app-specific class name is stored.
     */
    static String errorKind(Throwable error) {
        if (error == null) return "none";
        StringBuilder out = new StringBuilder();
        for (int i = 0; error != null && i < 3; i++, error = error.getCause()) {
            if (i != 0) out.append('>');
            String name = error.getClass().getSimpleName();
            switch (name) {
                case "IOException", "RemoteException", "DeadObjectException",
                     "SecurityException", "IllegalStateException",
                     "IllegalArgumentException", "InvocationTargetException",
                     "InterruptedException", "NullPointerException" -> out.append(name);
                default -> out.append("Exception");
            }
        }
        return out.toString();
    }

    public static synchronized String read(Context context) {
        // Stays "unknown" when the package lookup fails, and the report is still produced.
        String version = "unknown";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.getLongVersionCode() + ")";
        } catch (Exception ignored) {}
        return "Advanced audio · local diagnostics\nVersion: " + version
                + "\nwall_ms: " + System.currentTimeMillis()
                + " · uptime_ms: " + SystemClock.uptimeMillis()
                + " · elapsed_ms: " + SystemClock.elapsedRealtime()
                + "\nLast " + MAX_LINES + " events maximum; stored only on this device.\n\n"
                + "Last incident (retained across routine activity):\n"
                + lastIncident(context)
                + "\nRecent events:\n" + history(context);
    }

    private static AtomicFile incidentFile(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(),
                "advanced-audio-last-incident.txt"));
    }

    private static String lastIncident(Context context) {
        try {
            AtomicFile file = incidentFile(context);
            // An incident file over 1024 bytes is shown as empty rather than read.
            if (file.getBaseFile().length() > 1024) return "";
            return new String(file.readFully(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Rewrites the whole file, so the incident file holds only the most recent entry.
     */
    private static void incident(Context context, String line) {
        AtomicFile file = incidentFile(context);
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            String entry = "wall_ms=" + System.currentTimeMillis()
                    + " uptime_ms=" + SystemClock.uptimeMillis()
                    + " elapsed_ms=" + SystemClock.elapsedRealtime()
                    + " " + line + "\n";
            out.write(entry.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (Exception ignored) {
            // failWrite discards the partial write, leaving the previous file contents in place.
            if (out != null) file.failWrite(out);
        }
    }

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(),
                "advanced-audio-diagnostics.txt"));
    }

    private static String history(Context context) {
        try {
            AtomicFile file = file(context);
            // A file over MAX_BYTES is treated as empty, so the next append starts the history
            // afresh.
            if (file.getBaseFile().length() > MAX_BYTES) return "";
            return new String(file.readFully(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void append(Context context, String line) {
        // Any read failure yields an empty history, so this append then restarts the log from this
        // line.
        String existing = history(context);
        String combined = existing + "wall_ms=" + System.currentTimeMillis()
                + " uptime_ms=" + SystemClock.uptimeMillis()
                + " elapsed_ms=" + SystemClock.elapsedRealtime()
                + " " + line + "\n";
        // split drops the trailing empty string, so the array holds one entry per event; with 48
        // stored lines plus the new one, first is 1 and the oldest line is dropped.
        String[] lines = combined.split("\n");
        int first = Math.max(0, lines.length - MAX_LINES);
        StringBuilder kept = new StringBuilder();
        for (int i = first; i < lines.length; i++)
            kept.append(lines[i]).append('\n');
        // Then drops oldest whole lines until the text fits 256 characters under MAX_BYTES,
        // leaving room for the next entry; every kept line ends in '\n', so indexOf always finds
        // one.
        while (kept.length() > MAX_BYTES - 256)
            kept.delete(0, kept.indexOf("\n") + 1);

        AtomicFile file = file(context);
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(kept.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (Exception ignored) {
            if (out != null) file.failWrite(out);
        }
    }
}

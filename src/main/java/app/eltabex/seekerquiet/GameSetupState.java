/*
 * Keeps the game setup's progress and pairing status as small files in the game data directory, so
 * the app can read back a Snapshot of the current phase. write stamps each phase with both the
 * since-boot clock and the wall clock, and read reports a busy phase as interrupted once those
 * stamps show it is stale. A setup generation, the hex SHA-256 of a nonce stored by
 * beginGeneration, ties the recovery marker to one helper run, so beginGeneration must run before
 * recovery. hasRecovery drops a marker left from an earlier boot.
 */
package app.eltabex.seekerquiet;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class GameSetupState {
    /**
     * Longest a busy phase may go without a fresh write before read reports it as interrupted.
     */
    private static final long SETUP_TIMEOUT_MS = 190_000;
    /**
     * Largest allowed gap between the ages given by the two clocks; a wall clock moved by more
     * than this also counts as stale.
     */
    private static final long CLOCK_DRIFT_TOLERANCE_MS = 15_000;

    private GameSetupState() {}

    public static final class Snapshot {
        public final String phase;
        public final String message;
        public final boolean busy;
        public final boolean paired;

        Snapshot(String phase, String message, boolean busy, boolean paired) {
            this.phase = phase;
            this.message = message;
            this.busy = busy;
            this.paired = paired;
        }
    }

    /**
     * A missing or unparsable state file, or one without a phase, yields an idle snapshot; the
     * pairing marker is checked first so that fallback still reports it.
     */
    public static Snapshot read(Context context) {
        boolean paired = file(context, "paired.marker").isFile();
        try {
            JSONObject value = readJson(stateFile(context));
            String phase = value.getString("phase");
            // Only these four phases count as in progress; any other phase string is passed
            // through as not busy.
            boolean busy = "preparing".equals(phase) || "pairing".equals(phase)
                    || "connecting".equals(phase) || "handoff".equals(phase);
            if (busy && stale(value)) {
                return new Snapshot("error", context.getString(R.string.game_backend_setup_interrupted),
                        false, paired);
            }
            return new Snapshot(phase, value.optString("message", ""), busy, paired);
        } catch (Exception ignored) {
            return new Snapshot("idle", "", false, paired);
        }
    }

    /**
     * Errors are swallowed, so a lost write shows up only later as an older or stale state.
     */
    public static void write(Context context, String phase, String message) {
        JSONObject value = new JSONObject();
        try {
            value.put("phase", phase);
            value.put("message", message == null ? "" : message);
            value.put("stampElapsed", SystemClock.elapsedRealtime());
            value.put("stampWall", System.currentTimeMillis());
            writeJson(stateFile(context), value);
        } catch (Exception ignored) {}
    }

    public static void markPaired(Context context) throws IOException {
        File marker = file(context, "paired.marker");
        // An existing marker counts as success, so repeated calls do not fail.
        if (!marker.exists() && !marker.createNewFile()) throw new IOException("Pairing marker not created");
    }

    /**
     * Returns true whenever the marker exists and cannot be shown to be outdated, including when
     * it is unreadable or either boot count is unknown (-1). Example: a marker saved at boot count
     * 7, read at boot count 8, is deleted and false is returned; if the delete fails, true is
     * still returned.
     */
    public static boolean hasRecovery(Context context) {
        File marker = file(context, "recovery.pending");
        if (!marker.isFile()) return false;
        try {
            JSONObject value = readJson(new AtomicFile(marker));
            int bootCount = value.getInt("bootCount");
            int current = bootCount(context);
            if (bootCount >= 0 && current >= 0 && bootCount != current) {
                if (marker.delete()) return false;
            }
            return true;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * With pending true, a marker owned by the current generation is created or accepted as it
     * stands; with pending false, the marker is deleted only when its owner matches. A marker from
     * another generation makes either direction throw and leaves it in place.
     */
    public static void recovery(Context context, boolean pending) throws IOException {
        File marker = file(context, "recovery.pending");
        if (pending) {
            String generation = currentGeneration(context);
            if (generation.isEmpty()) throw new IOException("Missing setup generation");
            if (marker.isFile()) {
                try {
                    String owner = readJson(new AtomicFile(marker)).optString("generation", "");
                    if (!owner.equals(generation)) throw new IOException("Recovery belongs to an earlier helper");
                    return;
                } catch (IOException failed) {
                    throw failed;
                } catch (Exception failed) {
                    throw new IOException("Recovery marker unreadable", failed);
                }
            }
            JSONObject value = new JSONObject();
            try {
                value.put("generation", generation);
                value.put("bootCount", bootCount(context));
                value.put("createdWall", System.currentTimeMillis());
                writeJson(new AtomicFile(marker), value);
            } catch (Exception failed) {
                if (failed instanceof IOException) throw (IOException) failed;
                throw new IOException("Recovery marker not written", failed);
            }
        } else if (marker.exists()) {
            final JSONObject value;
            try {
                value = readJson(new AtomicFile(marker));
                String owner = value.optString("generation", "");
                // An empty owner is rejected before the byte comparison with
                // MessageDigest.isEqual.
                if (owner.isEmpty()
                        || !MessageDigest.isEqual(owner.getBytes(StandardCharsets.US_ASCII),
                        currentGeneration(context).getBytes(StandardCharsets.US_ASCII))) {
                    throw new IOException("Recovery belongs to an earlier helper");
                }
            } catch (IOException failed) {
                throw failed;
            } catch (Exception failed) {
                throw new IOException("Recovery marker unreadable", failed);
            }
            if (!marker.delete()) throw new IOException("Recovery marker not cleared");
        }
    }

    /**
     * Stores the digest as 64 lowercase hex characters (32 bytes, two digits each), the exact
     * length currentGeneration requires.
     */
    static void beginGeneration(Context context, byte[] nonce) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(nonce);
            StringBuilder value = new StringBuilder(digest.length * 2);
            for (byte item : digest) value.append(String.format(Locale.US, "%02x", item));
            AtomicFile file = new AtomicFile(file(context, "current-session"));
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(value.toString().getBytes(StandardCharsets.US_ASCII));
                file.finishWrite(output);
            } catch (IOException failed) {
                // failWrite discards the partial file, so the previously stored generation stays
                // readable.
                if (output != null) file.failWrite(output);
                throw failed;
            }
        } catch (GeneralSecurityException impossible) {
            throw new IOException("SHA-256 unavailable", impossible);
        }
    }

    private static String currentGeneration(Context context) throws IOException {
        byte[] value = new AtomicFile(file(context, "current-session")).readFully();
        // Anything other than the 64-character hex digest is rejected.
        if (value.length != 64) throw new IOException("Invalid setup generation");
        return new String(value, StandardCharsets.US_ASCII);
    }

    /**
     * Stale when either age is negative or above the timeout, or when the two ages differ by more
     * than the drift tolerance. Example: a write 100 s ago gives ages 100000 and 100000, which is
     * fresh; if the wall clock was then set 20 s ahead, the wall age becomes 120000, and the 20000
     * gap exceeds 15000, so it is stale.
     */
    private static boolean stale(JSONObject value) {
        long elapsed = SystemClock.elapsedRealtime() - value.optLong("stampElapsed", -1);
        long wall = System.currentTimeMillis() - value.optLong("stampWall", -1);
        return elapsed < 0 || wall < 0 || elapsed > SETUP_TIMEOUT_MS || wall > SETUP_TIMEOUT_MS
                || Math.abs(elapsed - wall) > CLOCK_DRIFT_TOLERANCE_MS;
    }

    /**
     * -1 stands for unknown, and hasRecovery then skips its boot comparison.
     */
    private static int bootCount(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT);
        } catch (Exception ignored) {
            return -1;
        }
    }

    private static AtomicFile stateFile(Context context) {
        return new AtomicFile(file(context, "setup-state.json"));
    }

    private static File file(Context context, String name) {
        File directory = GameModeController.dataDir(context);
        // Checking isDirectory again after a failed mkdirs accepts a directory that another caller
        // created in the meantime.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("Game data directory unavailable");
        }
        return new File(directory, name);
    }

    private static JSONObject readJson(AtomicFile file) throws Exception {
        return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
    }

    private static void writeJson(AtomicFile file, JSONObject value) throws IOException {
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (IOException failed) {
            if (output != null) file.failWrite(output);
            throw failed;
        }
    }
}

/*
 * Static accessors for quiet mode settings held in the app-wide private preferences file: the
 * attenuation in dB, the active flag and the last error text. Attenuation is clamped and snapped
 * to 3 dB steps on both read and write. Whether the tile was added is kept as the presence of a
 * marker file in the no-backup directory; setting it also removes the old preference key. Writes
 * use apply, so they are saved asynchronously.
 */
package app.eltabex.seekerquiet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;

final class QuietModePreferences {
  static final int MIN_ATTENUATION_DB = 3;
  static final int MAX_ATTENUATION_DB = 30;
  static final int DEFAULT_ATTENUATION_DB = 18;

  private static final String FILE = "quiet_mode";
  private static final String KEY_ATTENUATION = "attenuation_db";
  private static final String KEY_ACTIVE = "active";
  // Legacy preference key; the tile state now lives in a marker file.
  private static final String LEGACY_KEY_TILE_ADDED = "tile_added";
  private static final String TILE_MARKER_FILE = "quick_settings_tile_added";
  private static final String KEY_LAST_ERROR = "last_error";

  private QuietModePreferences() {}

  static int getAttenuationDb(Context context) {
    return snapAttenuation(prefs(context).getInt(KEY_ATTENUATION, DEFAULT_ATTENUATION_DB));
  }

  static void setAttenuationDb(Context context, int attenuationDb) {
    prefs(context).edit().putInt(KEY_ATTENUATION, snapAttenuation(attenuationDb)).apply();
  }

  static boolean isTileAdded(Context context) {
    return tileMarker(context).isFile();
  }

  static void setTileAdded(Context context, boolean added) {
    prefs(context).edit().remove(LEGACY_KEY_TILE_ADDED).apply();

    final File marker = tileMarker(context);
    if (added) {
      try {
        // An existing marker is left in place; failures are only logged, never thrown.
        if (!marker.exists() && !marker.createNewFile()) {
          Log.w("SeekerQuiet", "Could not create Quick Settings tile marker");
        }
      } catch (IOException error) {
        Log.w("SeekerQuiet", "Could not persist Quick Settings tile state", error);
      }
    } else if (marker.exists() && !marker.delete()) {
      Log.w("SeekerQuiet", "Could not clear Quick Settings tile marker");
    }
  }

  static boolean isActive(Context context) {
    return prefs(context).getBoolean(KEY_ACTIVE, false);
  }

  static void setActive(Context context, boolean active) {
    prefs(context).edit().putBoolean(KEY_ACTIVE, active).apply();
  }

  static String getLastError(Context context) {
    return prefs(context).getString(KEY_LAST_ERROR, "");
  }

  static void setLastError(Context context, String error) {
    // A null error is stored as empty text, so the getter never returns null.
    prefs(context).edit().putString(KEY_LAST_ERROR, error == null ? "" : error).apply();
  }

  // Clamp to the allowed range and snap to the nearest 3 dB step.
  private static int snapAttenuation(int attenuationDb) {
    final int clamped = Math.max(MIN_ATTENUATION_DB, Math.min(MAX_ATTENUATION_DB, attenuationDb));
    // For example, 20 gives 20 / 3 ≈ 6.67, which rounds to 7 and yields 21; 16 gives 5.33, which
    // rounds to 5 and yields 15; 100 first clamps to 30.
    final int nearest = Math.round(clamped / 3f) * 3;
    return Math.max(MIN_ATTENUATION_DB, Math.min(MAX_ATTENUATION_DB, nearest));
  }

  private static SharedPreferences prefs(Context context) {
    // Using the application context lets callers pass any context.
    return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  private static File tileMarker(Context context) {
    final File directory = context.getApplicationContext().getNoBackupFilesDir();
    return new File(directory, TILE_MARKER_FILE);
  }
}

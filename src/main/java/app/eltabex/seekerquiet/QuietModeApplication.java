package app.eltabex.seekerquiet;

import android.app.Application;

public final class QuietModeApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    // Only the main app process resets state and refreshes the tile.
    if (!getPackageName().equals(getProcessName())) return;
    // Each process start begins with quiet mode marked inactive.
    QuietModePreferences.setActive(this, false);
    try {
      QuietModeTileService.requestRefresh(this);
    } catch (RuntimeException ignored) {
      // Refreshing the tile is best effort.
    }
  }
}

package app.eltabex.seekerquiet;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

/** Quick Settings tile that shows quiet mode and toggles it the way the main switch does. */
public final class QuietModeTileService extends TileService {
    /**
     * Asks the system to bind the tile so it redraws. notifyUi calls this on every state change,
     * so a refusal is only logged.
     */
    static void requestRefresh(Context context) {
        try {
            TileService.requestListeningState(context,
                    new ComponentName(context, QuietModeTileService.class));
        } catch (RuntimeException error) {
            Log.w("SeekerQuiet", "Quick Settings tile refresh unavailable", error);
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        render(QuietModePreferences.isActive(this));
    }

    @Override
    public void onClick() {
        // The service stores the new state only once it has started, so the tile draws the state
        // that this tap requested.
        boolean active = !QuietModePreferences.isActive(this);
        if (!active) {
            GameModeController.requestDisable(this);
        } else {
            // A refused enable is stored as MainActivity stores it: inactive, with the error kept
            // unless another one is already recorded.
            try {
                GameModeController.requestEnable(this);
            } catch (IllegalStateException error) {
                active = false;
                QuietModePreferences.setActive(this, false);
                if (QuietModePreferences.getLastError(this).isEmpty()) {
                    QuietModePreferences.setLastError(this, error.getMessage() == null
                            ? error.getClass().getSimpleName() : error.getMessage());
                }
                GameModeController.notifyUi(this);
            }
        }
        render(active);
    }

    private void render(boolean active) {
        Tile tile = getQsTile();
        if (tile == null) return;
        tile.setLabel(getString(R.string.tile_label));
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_quiet_mode));
        tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}

/*
 * Checks that the quick settings tile turns quiet mode on and off through QuietModeService, and
 * that a refused enable is stored for the main screen to show.
 */
package app.eltabex.seekerquiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.service.quicksettings.Tile;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuietModeTileTest {
    private final Host host = new Host();

    @Test
    public void clicksToggleQuietModeThroughTheMediaService() throws Exception {
        Host.grantNotifications();
        QuietModeTileService tile = Robolectric.setupService(QuietModeTileService.class);
        tile.onClick();
        // The tile shows active and the service reports running as soon as the start is requested,
        // before it is delivered.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertTrue(QuietModeService.isRunning());
        host.deliver(QuietModeService.class);
        // After delivery the label is the plain tile label.
        assertEquals(tile.getString(R.string.tile_label), tile.getQsTile().getLabel().toString());

        tile.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        host.deliver(QuietModeService.class);
        assertFalse(QuietModeService.isRunning());
    }

    @Test
    public void refusedEnableIsRecordedAndShownOnTheMainScreen() {
        QuietModeTileService tile = Robolectric.setupService(QuietModeTileService.class);
        // Without notification permission the tile stays inactive and keeps the reason as the last
        // error, which a newly opened MainActivity then shows in its status.
        tile.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        String reason = tile.getString(R.string.notification_permission_required);
        assertEquals(reason, QuietModePreferences.getLastError(tile));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.status_failed, reason),
                ((TextView) activity.findViewById(R.id.quiet_status)).getText().toString());
    }
}

/*
 * Drives MainActivity under Robolectric to check that the quiet switch, the attenuation slider and
 * the status text follow the stored preferences and QuietModeService, which holds a
 * DynamicsProcessing effect. The activity only queues service starts, and they run when
 * Host.deliver hands them over, so every assertion about the effect comes after a deliver call.
 */
package app.eltabex.seekerquiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.DynamicsProcessing;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Keeps one service instance across the deliver calls within a test.
     */
    private final Host host = new Host();

    /**
     * Reads a TextView's text as a plain String.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithStoredLevelAndInactiveState() {
        // A stored 12 dB is shown with a minus sign (U+2212), not a hyphen.
        QuietModePreferences.setAttenuationDb(Host.app(), 12);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("−12 dB", text(activity, R.id.attenuation_value));
        assertEquals(activity.getString(R.string.status_inactive), text(activity, R.id.quiet_status));
        assertFalse(((MaterialSwitch) activity.findViewById(R.id.quiet_switch)).isChecked());
    }

    @Test
    public void appStartMarksQuietModeInactive() {
        // The test runs onCreate again by hand and expects it to clear the stored active flag.
        QuietModePreferences.setActive(Host.app(), true);
        ((QuietModeApplication) Host.app()).onCreate();
        assertFalse(QuietModePreferences.isActive(Host.app()));
    }

    @Test
    public void switchLevelAndOffDriveTheMediaEffect() throws Exception {
        Host.grantNotifications();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialSwitch quiet = activity.findViewById(R.id.quiet_switch);
        quiet.performClick();
        // The status reads starting before the queued start is delivered, and the active caption
        // after it.
        assertEquals(activity.getString(R.string.status_starting), text(activity, R.id.quiet_status));
        QuietModeService service = host.deliver(QuietModeService.class);
        assertEquals(activity.getString(R.string.hero_active_caption), text(activity, R.id.quiet_status));
        assertTrue(quiet.isChecked() && quiet.isEnabled());
        // Robolectric's effect registry misses SDK 35's native setup, so the effect is read from
        // the service that holds it.
        Field held = QuietModeService.class.getDeclaredField("effect");
        held.setAccessible(true);
        DynamicsProcessing effect = (DynamicsProcessing) held.get(service);
        assertTrue(effect.getEnabled());
        // No level is stored in this test, so −18 dB is the gain the service applies without one.
        assertEquals(-18f, effect.getInputGainByChannelIndex(0), 0f);

        // A tap at 9 dB on the slider, released there.
        Slider slider = activity.findViewById(R.id.attenuation_slider);
        // The x position of 9 on a track from 3 to 30 dB: the usable width, less side padding at
        // both ends, times (9 − 3) / 27, about 22% along.
        float x = slider.getTrackSidePadding()
                + (slider.getWidth() - 2f * slider.getTrackSidePadding()) * (9 - 3) / 27f;
        float y = slider.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(9, QuietModePreferences.getAttenuationDb(activity));
        // The new level reaches the effect only after the next queued start is delivered, giving
        // −9 dB.
        host.deliver(QuietModeService.class);
        assertEquals(-9f, effect.getInputGainByChannelIndex(0), 0f);
        assertEquals("−9 dB", text(activity, R.id.attenuation_value));

        quiet.performClick();
        host.deliver(QuietModeService.class);
        // Switching off clears the service's field and releases the effect, so the old reference
        // throws IllegalStateException.
        assertNull(held.get(service));
        assertThrows(IllegalStateException.class, effect::getEnabled);
        assertFalse(QuietModeService.isRunning());
        assertEquals(activity.getString(R.string.status_inactive), text(activity, R.id.quiet_status));
        assertFalse(quiet.isChecked());
    }

    @Test
    public void switchWithoutNotificationPermissionShowsTheFailure() {
        // Notifications are not granted here, so enabling fails: the status shows the formatted
        // reason, and the switch stays off but enabled for another try.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialSwitch quiet = activity.findViewById(R.id.quiet_switch);
        quiet.performClick();
        assertEquals(activity.getString(R.string.status_failed,
                activity.getString(R.string.notification_permission_required)),
                text(activity, R.id.quiet_status));
        assertFalse(quiet.isChecked());
        assertTrue(quiet.isEnabled());
        assertFalse(QuietModeService.isRunning());
    }

    @Test
    public void advancedCardOpensTheAdvancedScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.advanced_card).performClick();
        // The card starts GameModeActivity through an explicit component.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameModeActivity.class.getName(), started.getComponent().getClassName());
    }
}

/*
 * Runs quiet mode as a foreground service driven by intent actions sent through
 * startForegroundService. Enable builds or reuses the effect and applies the stored level, level
 * reapplies it to a running effect or else stops, and anything else releases the effect and stops.
 * Outcomes are written to QuietModePreferences and announced through GameModeController.notifyUi.
 * The static running flag is shared with callers through isRunning: requestEnable raises it before
 * the service starts, and stop and onDestroy lower it. Each start promotes the service to the
 * foreground before acting, with a notification that shows the level and offers a turn-off action.
 */
package app.eltabex.seekerquiet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.DynamicsProcessing;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * The media quiet mode service. It lowers the whole output mix by the stored level through a
 * DynamicsProcessing effect on audio session 0, and releases the effect to restore full volume.
 */
public final class QuietModeService extends Service {
    /**
     * Actions for the start intents; any other action, or none, is treated as disable in
     * onStartCommand.
     */
    private static final String ACTION_ENABLE = "app.eltabex.seekerquiet.quiet.ENABLE";
    private static final String ACTION_LEVEL = "app.eltabex.seekerquiet.quiet.LEVEL";
    private static final String ACTION_DISABLE = "app.eltabex.seekerquiet.quiet.DISABLE";
    private static final String CHANNEL_ID = "quiet-mode";
    /**
     * One id serves the foreground notification and the request code of both PendingIntents.
     */
    private static final int NOTIFICATION_ID = 140;

    /**
     * Set as soon as an enable is requested, so GameModeController sees the media backend as busy
     * before the service has started, and cleared only when the service stops.
     */
    private static volatile boolean running;

    /**
     * Non-null only between a successful construction in the enable path and release; the level
     * path tests it to know whether an effect is running.
     */
    private DynamicsProcessing effect;

    static void requestEnable(Context context) {
        // Raised before the start, so isRunning is true immediately; if the start call itself
        // throws, the flag is rolled back and the error rethrown to the caller.
        running = true;
        try {
            start(context, ACTION_ENABLE);
        } catch (RuntimeException error) {
            running = false;
            throw error;
        }
    }

    /**
     * Disable and level updates leave running alone; the service's own stop clears it.
     */
    static void requestDisable(Context context) {
        start(context, ACTION_DISABLE);
    }

    static void requestLevelUpdate(Context context) {
        start(context, ACTION_LEVEL);
    }

    static boolean isRunning() {
        return running;
    }

    private static void start(Context context, String action) {
        // Every action goes through startForegroundService, so onStartCommand must reach
        // startForeground for each one, including disable.
        context.startForegroundService(new Intent(context, QuietModeService.class)
            .setAction(action));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
            getString(R.string.quiet_notification_channel), NotificationManager.IMPORTANCE_LOW);
        // With no sound or vibration on the channel, posting and updating the ongoing notification
        // stays silent.
        channel.setSound(null, null);
        channel.enableVibration(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart without an intent is handled as a disable, so volume is never left lowered by
        // a service that no longer knows why.
        String action = intent == null ? ACTION_DISABLE : intent.getAction();
        // startForegroundService obliges the service to call startForeground promptly, even when
        // it is about to stop.
        startForeground(NOTIFICATION_ID, notification());
        if (ACTION_ENABLE.equals(action)) {
            running = true;
            try {
                // A repeated enable reuses the existing effect and only reapplies the level.
                if (effect == null) {
                    // Priority 0 on session 0, the output mix. The config has two channels with
                    // the pre-EQ, multiband compressor, post-EQ and limiter all off and no bands,
                    // which leaves only the input gain stage that applyLevel sets.
                    effect = new DynamicsProcessing(0, 0, new DynamicsProcessing.Config.Builder(
                        DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2,
                        false, 0, false, 0, false, 0, false).build());
                }
                applyLevel();
                // A non-success code becomes an exception, so it takes the same failure path as a
                // constructor error.
                if (effect.setEnabled(true) != DynamicsProcessing.SUCCESS) {
                    throw new IllegalStateException("Audio effect could not be enabled");
                }
            } catch (RuntimeException error) {
                // Failure path: whatever was built is released and inactive is stored along with
                // the message, or with the exception's class name when it has none, before the UI
                // is told and the service stops.
                Log.e("SeekerQuiet", "Quiet mode could not start", error);
                release();
                QuietModePreferences.setActive(this, false);
                QuietModePreferences.setLastError(this, error.getMessage() == null
                    ? error.getClass().getSimpleName() : error.getMessage());
                GameModeController.notifyUi(this);
                stop();
                return START_NOT_STICKY;
            }
            // Active is stored and the old error cleared only after the effect is enabled; the
            // notification is reposted so its text shows the current level.
            QuietModePreferences.setActive(this, true);
            QuietModePreferences.setLastError(this, "");
            updateNotification();
            GameModeController.notifyUi(this);
        } else if (ACTION_LEVEL.equals(action) && effect != null) {
            // A new level is applied to the running effect, and the notification is reposted to
            // show it.
            applyLevel();
            updateNotification();
        } else if (ACTION_LEVEL.equals(action)) {
            // Nothing runs to take the new level; the next enable reads it.
            stop();
        } else {
            // Disable, a null intent and any unknown action all end here.
            release();
            QuietModePreferences.setActive(this, false);
            GameModeController.notifyUi(this);
            stop();
        }
        return START_NOT_STICKY;
    }

    private void applyLevel() {
        // The gain is the negative of the stored attenuation: a stored 12 dB sets −12 dB on every
        // channel.
        effect.setInputGainAllChannelsTo(-QuietModePreferences.getAttenuationDb(this));
    }

    /**
     * Clearing the field after release lets the failure path, disable and onDestroy each call this
     * without releasing the same effect twice.
     */
    private void release() {
        if (effect != null) {
            effect.release();
            effect = null;
        }
    }

    private void stop() {
        // Clears running before stopSelf, so isRunning reports idle at once, and removes the
        // foreground notification.
        running = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private Notification notification() {
        // Opens MainActivity from the notification; FLAG_UPDATE_CURRENT keeps any existing
        // PendingIntent and replaces its extras.
        PendingIntent content = PendingIntent.getActivity(this, NOTIFICATION_ID,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Sends DISABLE straight to this service, so the notification action works without opening
        // the app.
        PendingIntent turnOff = PendingIntent.getService(this, NOTIFICATION_ID,
            new Intent(this, QuietModeService.class).setAction(ACTION_DISABLE),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_quiet_mode)
            .setContentTitle(getString(R.string.hero_active_caption))
            .setContentText(getString(R.string.quiet_notification_text,
                QuietModePreferences.getAttenuationDb(this)))
            .setContentIntent(content)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setShowWhen(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_media_pause,
                getString(R.string.quiet_turn_off), turnOff);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later the notification is shown at once instead of after the
            // system's short display delay for foreground services.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    private void updateNotification() {
        // Posting with the same id replaces the foreground notification in place.
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Handles destruction without a disable: the effect is released and running cleared.
        release();
        running = false;
        super.onDestroy();
    }
}

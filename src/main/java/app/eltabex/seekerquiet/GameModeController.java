/*
 * Static entry points the UI uses to start, cancel and stop advanced audio setup. Enable, disable
 * and level requests go to GameAudioService when it is active and to QuietModeService otherwise.
 * Consent is a marker file in the no-backup data directory. Setup refuses to start without
 * consent, while another session is busy or while recovery is pending. State changes end with
 * notifyUi, a package-local broadcast plus a quick-settings tile refresh.
 */
package app.eltabex.seekerquiet;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;

final class GameModeController {
    private GameModeController() { }

    /**
     * Creates the directory on demand and throws instead of returning a missing directory.
     */
    static File dataDir(Context context) {
        File directory = new File(context.getNoBackupFilesDir(), "advanced-audio");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Cannot create private advanced audio storage");
        }
        return directory;
    }

    static boolean hasConsent(Context context) {
        return new File(dataDir(context), "consent.marker").isFile();
    }

    /**
     * Creating an existing marker or deleting a missing one is not an error. Any other failure
     * becomes IllegalStateException.
     */
    static void setConsent(Context context, boolean consent) {
        File marker = new File(dataDir(context), "consent.marker");
        try {
            if (consent) {
                if (!marker.isFile() && !marker.createNewFile()) throw new IOException();
            } else if (marker.exists() && !marker.delete()) {
                throw new IOException();
            }
        } catch (IOException error) {
            throw new IllegalStateException("Cannot save advanced audio consent", error);
        }
    }

    static boolean isMediaBusy(Context context) { return QuietModeService.isRunning(); }
    /**
     * Busy if the audio service runs, the helper link is alive or a setup is in progress.
     */
    static boolean isGameBusy(Context context) {
        return GameAudioService.active
                || GameAudioLink.isAlive()
                || GameSetupState.read(context).busy;
    }

    static void beginSetup(Context context, boolean pair) {
        requireNotifications(context);
        if (!hasConsent(context)) {
            throw new IllegalStateException(context.getString(R.string.advanced_consent_required));
        }
        if (isMediaBusy(context) || isGameBusy(context)) {
            throw new IllegalStateException(context.getString(R.string.advanced_stop_before_setup));
        }
        if (GameSetupState.hasRecovery(context)) {
            throw new IllegalStateException(context.getString(R.string.advanced_recovery_required));
        }
        // Pairing is forced when asked for or when nothing has been paired. For example,
        // pair=false with paired=false still sends ACTION_PAIR.
        boolean needsPairing = pair || !GameSetupState.read(context).paired;
        // "preparing" is written before the service starts, so the UI sees it at once. If the
        // start throws, the state becomes "error" before the exception is rethrown.
        GameSetupState.write(context, "preparing",
                context.getString(R.string.advanced_preparing));
        try {
            context.startForegroundService(new Intent(context, GameBootstrapService.class)
                    .setAction(needsPairing
                            ? GameBootstrapService.ACTION_PAIR
                            : GameBootstrapService.ACTION_START));
        } catch (RuntimeException error) {
            GameSetupState.write(context, "error",
                    context.getString(R.string.advanced_setup_failed));
            throw error;
        }
        notifyUi(context);
    }

    static void cancelSetup(Context context) {
        // A plain startService: the CANCEL path in GameBootstrapService finishes without calling
        // startForeground.
        context.startService(new Intent(context, GameBootstrapService.class)
                .setAction(GameBootstrapService.ACTION_CANCEL));
    }

    static void requestStop(Context context) {
        // Consent is withdrawn first, so beginSetup refuses until consent is given again.
        setConsent(context, false);
        if (GameSetupState.read(context).busy) cancelSetup(context);
        // The UI is notified directly only when there is no game audio session to stop.
        if (GameAudioService.active || GameAudioLink.isAlive()) GameAudioService.requestStop(context);
        else notifyUi(context);
    }

    static void requestEnable(Context context) {
        requireNotifications(context);
        if (GameSetupState.read(context).busy) {
            throw new IllegalStateException(context.getString(R.string.advanced_preparing));
        }
        // An active GameAudioService takes the request. A live link without the service means a
        // handoff is still settling, so the request is refused.
        if (GameAudioService.active) {
            if (QuietModeService.isRunning()) {
                throw new IllegalStateException("Audio backend transition in progress");
            }
            GameAudioService.requestLow(context);
        } else if (GameAudioLink.isAlive()) {
            throw new IllegalStateException(context.getString(R.string.advanced_preparing));
        } else {
            if (GameSetupState.hasRecovery(context)) {
                throw new IllegalStateException(context.getString(R.string.advanced_recovery_required));
            }
            QuietModeService.requestEnable(context);
        }
    }

    static void requestDisable(Context context) {
        if (GameAudioService.active) GameAudioService.requestNormal(context);
        else QuietModeService.requestDisable(context);
    }

    static void requestLevelUpdate(Context context) {
        // Level changes are ignored while quiet mode preferences say it is inactive.
        if (!QuietModePreferences.isActive(context)) return;
        if (GameAudioService.active) GameAudioService.requestLow(context);
        else QuietModeService.requestLevelUpdate(context);
    }

    static void onGameSessionEnded(Context context) { notifyUi(context); }

    static void notifyUi(Context context) {
        // setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(new Intent("app.eltabex.seekerquiet.STATE_CHANGED")
                .setPackage(context.getPackageName()));
        QuietModeTileService.requestRefresh(context);
    }

    private static void requireNotifications(Context context) {
        // The POST_NOTIFICATIONS runtime permission exists only from Android 13 (TIRAMISU), so
        // older versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException(context.getString(R.string.notification_permission_required));
        }
    }
}

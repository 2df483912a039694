/*
 * Runs a foreground service that moves an external audio helper, reached through GameAudioLink,
 * between normal, low (attenuated) and stop for the game session. The static request methods start
 * the service with an action. onStartCommand records the wanted command under stateLock, bumps
 * requestSerial and, on the first start, launches one worker thread. The worker sends the command
 * with a gain derived from the stored attenuation, accepts only exact replies, and publishes
 * results through the package-visible static fields and QuietModePreferences. It then waits for a
 * new request, a playback change, helper death or a heartbeat; any failure triggers a best-effort
 * STOP, and the finally block resets all shared state.
 */
package app.eltabex.seekerquiet;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Owns the foreground lifecycle of the game audio session. */
public final class GameAudioService extends Service {
    /**
     * Command codes passed to GameAudioLink.command; COMMAND_STATUS is sent only on the failure
     * path, to ask whether a STOP took effect.
     */
    static final int COMMAND_STOP = 0;
    static final int COMMAND_NORMAL = 1;
    static final int COMMAND_LOW = 2;
    static final int COMMAND_STATUS = 3;
    static final String ACTION_NORMAL = "app.eltabex.seekerquiet.game.NORMAL";

    private static final String ACTION_LOW = "app.eltabex.seekerquiet.game.LOW";
    private static final String ACTION_STOP = "app.eltabex.seekerquiet.game.STOP";
    private static final String CHANNEL_ID = "game-audio";
    private static final int NOTIFICATION_ID = 141;
    /**
     * HANDOFF_WAIT_MS bounds the initial poll for a live link, HEARTBEAT_MS is the resend interval
     * while idle, and DETACH_WAIT_MS bounds the wait for the helper to detach after the session
     * ends.
     */
    private static final long HANDOFF_WAIT_MS = 4_000L;
    private static final long HEARTBEAT_MS = 15_000L;
    private static final long DETACH_WAIT_MS = 6_000L;
    /**
     * The only accepted reply to a LOW command, and it must match in full; for example "uid=2000
     * pid=123 players=2 gain=0.1 bypass=0" yields players 2, gain 0.1 and bypass off.
     */
    private static final Pattern LOW_RESPONSE = Pattern.compile(
        "uid=2000 pid=\\d+ players=(\\d+) gain=([0-9.Ee+\\-]+) bypass=([01])");

    /**
     * Package-visible session state, written by onStartCommand, the worker thread and
     * onHelperDied, and reset in the worker's finally block.
     */
    static volatile boolean active;
    static volatile boolean connected;
    static volatile boolean confirmedLow;
    static volatile int players;
    static volatile String status = "OFF";

    /**
     * Set in onCreate only when empty, so the first instance owns the session; cleared by the
     * worker's finally, or by onDestroy if no worker is running.
     */
    private static volatile GameAudioService runningInstance;

    /**
     * Guards desired, requestSerial, playbackSignal and helperDied; the worker waits on this
     * monitor, and every writer calls notifyAll so the wait ends early.
     */
    private final Object stateLock = new Object();
    /**
     * Main-thread handler used to post stopSelf from the worker thread; onDestroy drops anything
     * still pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private HandlerThread playbackThread;
    private AudioManager audioManager;
    /**
     * running is true while the worker thread is alive; ending blocks further LOW and NORMAL
     * requests once a stop has begun.
     */
    private volatile boolean running;
    private volatile boolean ending;
    private volatile boolean helperDied;
    /**
     * Chooses the "lost" setup state over "idle" and keeps the last-error text empty.
     */
    private volatile boolean safeAccessLost;
    private int desired = COMMAND_NORMAL;
    /**
     * Bumped on every new request so the worker can tell that a reply belongs to a superseded
     * request; playbackSignal counts playback changes while low is confirmed.
     */
    private long requestSerial;
    private long playbackSignal;
    private final AudioManager.AudioPlaybackCallback playbackCallback =
        new AudioManager.AudioPlaybackCallback() {
            @Override
            public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configurations) {
                synchronized (stateLock) {
                    // Counts a change only while low is wanted and confirmed, so the worker
                    // resends LOW at once instead of waiting for the heartbeat; other changes are
                    // ignored.
                    if (running && connected && confirmedLow && desired == COMMAND_LOW
                            && !ending) {
                        playbackSignal++;
                        stateLock.notifyAll();
                    }
                }
            }
        };

    public static void requestLow(Context context) {
        start(context, ACTION_LOW);
    }

    public static void requestNormal(Context context) {
        start(context, ACTION_NORMAL);
    }

    public static void requestStop(Context context) {
        start(context, ACTION_STOP);
    }

    /**
     * False when no instance owns the session.
     */
    static boolean isEnding() {
        GameAudioService service = runningInstance;
        return service != null && service.ending;
    }

    private static void start(Context context, String action) {
        // Started as a foreground service, so onStartCommand must call startForeground before
        // doing anything else.
        context.startForegroundService(new Intent(context, GameAudioService.class)
            .setAction(action));
    }

    /**
     * With a live instance, this only flags the death and wakes the worker, which then fails with
     * HELPER_DIED and runs its normal failure path. Without one, it resets the shared state here
     * and chooses a recovery warning or an access-lost status.
     */
    static void onHelperDied(Context context) {
        GameAudioService service = runningInstance;
        if (service != null) {
            synchronized (service.stateLock) {
                service.helperDied = true;
                service.requestSerial++;
                service.stateLock.notifyAll();
            }
            return;
        }
        connected = false;
        confirmedLow = false;
        active = false;
        players = 0;
        boolean mediaRunning = QuietModeService.isRunning();
        // The active flag is cleared only while QuietModeService is not running, so that service's
        // state is left alone.
        if (!mediaRunning) QuietModePreferences.setActive(context, false);
        if (GameSetupState.hasRecovery(context)) {
            status = context.getString(R.string.game_backend_session_recovery_warning);
            QuietModePreferences.setLastError(context, status);
            GameSetupState.write(context, "idle", status);
        } else {
            status = context.getString(R.string.game_backend_session_access_lost);
            if (!mediaRunning) QuietModePreferences.setLastError(context, "");
            GameSetupState.write(context, "lost", status);
        }
        publishState(context);
        GameModeController.onGameSessionEnded(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Later instances are not registered; their onStartCommand stops them straight away.
        if (runningInstance == null) runningInstance = this;
        audioManager = getSystemService(AudioManager.class);
        // The callback runs on its own HandlerThread. If registration fails, the thread is quit
        // and audioManager is nulled, so onDestroy skips unregistering and no playback signals are
        // ever counted.
        if (audioManager != null) {
            playbackThread = new HandlerThread("GamePlaybackChanges");
            playbackThread.start();
            try {
                audioManager.registerAudioPlaybackCallback(playbackCallback,
                    new Handler(playbackThread.getLooper()));
            } catch (RuntimeException error) {
                Log.w("SeekerGameClient", "Playback callback unavailable; using helper scan", error);
                playbackThread.quitSafely();
                playbackThread = null;
                audioManager = null;
            }
        }
        // Low-importance channel with sound and vibration turned off.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
            getString(R.string.game_backend_audio_channel), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.game_backend_audio_channel_description));
        channel.setSound(null, null);
        channel.enableVibration(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as a stop request.
        String action = intent == null ? ACTION_STOP : intent.getAction();
        // Must run before any early return, including the duplicate-instance branch, because every
        // start comes through startForegroundService.
        startForeground(NOTIFICATION_ID, notification());
        if (runningInstance != this) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        synchronized (stateLock) {
            // STOP withdraws consent and sets ending. While ending, LOW and NORMAL return before
            // the serial bump, so they change nothing. An unknown action also ends the session.
            if (ACTION_STOP.equals(action)) {
                GameModeController.setConsent(this, false);
                ending = true;
                desired = COMMAND_STOP;
            } else if (ending) {
                return START_NOT_STICKY;
            } else if (ACTION_LOW.equals(action)) {
                desired = COMMAND_LOW;
            } else if (ACTION_NORMAL.equals(action)) {
                desired = COMMAND_NORMAL;
            } else {
                ending = true;
                desired = COMMAND_STOP;
            }
            // The bump wakes the worker and makes any in-flight reply count as stale.
            requestSerial++;
            stateLock.notifyAll();
        }
        // Only one worker is ever started; because running is set here, later starts just update
        // desired.
        if (!running) {
            GameAudioDiagnostics.record(this, GameAudioDiagnostics.Event.SERVICE_START, null);
            running = true;
            active = true;
            connected = false;
            status = getString(R.string.game_backend_audio_connecting);
            updateNotification();
            new Thread(this::loop, "GameAudioClient").start();
        }
        return START_NOT_STICKY;
    }

    private void loop() {
        try {
            int initialDesired;
            synchronized (stateLock) { initialDesired = desired; }
            // Preconditions apply only to a session that will apply audio. A stop with no live
            // link has nothing to restore, so the worker only publishes the ended status; the
            // finally block still runs.
            if (initialDesired != COMMAND_STOP) {
                if (!GameModeController.hasConsent(this)) {
                    throw new SessionFailure(GameAudioDiagnostics.Reason.CONSENT_MISSING);
                }
                if (!hasNotificationPermission()) {
                    throw new SessionFailure(GameAudioDiagnostics.Reason.NOTIFICATION_PERMISSION);
                }
                if (QuietModeService.isRunning()) {
                    throw new SessionFailure(GameAudioDiagnostics.Reason.OVERLAP);
                }
            } else if (!GameAudioLink.isAlive()) {
                status = GameSetupState.hasRecovery(this)
                    ? getString(R.string.game_backend_session_recovery_warning)
                    : getString(R.string.game_backend_session_ended);
                if (!QuietModeService.isRunning()) QuietModePreferences.setActive(this, false);
                publishState(this);
                return;
            }
            // Polls every 100 ms for up to 4 s for the link to come alive, then fails with
            // HANDOFF_MISSING.
            long deadline = SystemClock.uptimeMillis() + HANDOFF_WAIT_MS;
            while (!GameAudioLink.isAlive() && SystemClock.uptimeMillis() < deadline) {
                Thread.sleep(100);
            }
            if (!GameAudioLink.isAlive()) {
                throw new SessionFailure(GameAudioDiagnostics.Reason.HANDOFF_MISSING);
            }
            // These record what was last published, so heartbeat resends that get the same reply
            // do not republish state or rebuild the notification.
            int acknowledgedDesired = -1;
            long acknowledgedRequestSerial = -1;
            String acknowledgedFingerprint = "";
            while (running) {
                final int targetDesired;
                final long targetSerial;
                final long targetPlaybackSignal;
                final int targetAttenuationDb;
                // Takes one consistent snapshot of the request, including the attenuation, so the
                // command and the later staleness checks refer to the same values.
                synchronized (stateLock) {
                    if (helperDied) {
                        throw new SessionFailure(GameAudioDiagnostics.Reason.HELPER_DIED);
                    }
                    targetDesired = desired;
                    targetSerial = requestSerial;
                    targetPlaybackSignal = playbackSignal;
                    targetAttenuationDb = QuietModePreferences.getAttenuationDb(this);
                }
                // Permission and overlap are checked again on every pass, so losing either one
                // during a session ends it.
                if (targetDesired != COMMAND_STOP) {
                    if (!hasNotificationPermission()) {
                        throw new SessionFailure(GameAudioDiagnostics.Reason.NOTIFICATION_PERMISSION);
                    }
                    if (QuietModeService.isRunning()) {
                        throw new SessionFailure(GameAudioDiagnostics.Reason.OVERLAP);
                    }
                }
                float gain = gainForDb(targetAttenuationDb);
                // The recovery marker is written before LOW is sent, so it already exists whenever
                // attenuation may be in effect; each confirmed restore clears it.
                if (targetDesired == COMMAND_LOW) setRecovery(true);
                // Sent outside the lock so that new requests and playback changes can be recorded
                // while the helper answers.
                String response = GameAudioLink.command(targetDesired, gain);
                synchronized (stateLock) {
                    // The helper has already restored normal audio by itself. A pending LOW drops
                    // to NORMAL and the serial is bumped. A pending STOP loops round so STOP is
                    // still sent. Otherwise the state is marked acknowledged as "normal", and the
                    // worker waits for a request or the heartbeat.
                    if ("EXPIRED restored".equals(response)
                            || "INTERRUPTED restored".equals(response)) {
                        setRecovery(false);
                        confirmedLow = false;
                        connected = true;
                        players = 0;
                        status = getString("EXPIRED restored".equals(response)
                            ? R.string.game_backend_session_expired_restored
                            : R.string.game_backend_session_recovered_ready);
                        if (desired != COMMAND_STOP) desired = COMMAND_NORMAL;
                        requestSerial++;
                        publishConfirmed(false);
                        updateNotification();
                        if (desired == COMMAND_STOP) continue;
                        acknowledgedRequestSerial = requestSerial;
                        acknowledgedFingerprint = "normal";
                        long observedSerial = requestSerial;
                        long heartbeat = SystemClock.uptimeMillis() + HEARTBEAT_MS;
                        while (running && !helperDied && requestSerial == observedSerial) {
                            long remaining = heartbeat - SystemClock.uptimeMillis();
                            if (remaining <= 0) break;
                            stateLock.wait(remaining);
                        }
                        continue;
                    }
                    // The request changed during the command, so the reply is discarded and the
                    // current request is sent on the next pass.
                    if (targetSerial != requestSerial || targetDesired != desired) continue;
                    // A playback change during a LOW command also forces an immediate resend.
                    if (targetDesired == COMMAND_LOW
                        && targetPlaybackSignal != playbackSignal) continue;
                    if (targetDesired == COMMAND_STOP) {
                        // Only the exact "STOP restored" reply counts as a restore; any other
                        // reply fails the session, which then retries STOP in the catch block.
                        if (!"STOP restored".equals(response)) {
                            throw new SessionFailure(
                                GameAudioDiagnostics.Reason.RESTORATION_UNCERTAIN);
                        }
                        setRecovery(false);
                        confirmedLow = false;
                        connected = false;
                        players = 0;
                        status = getString(R.string.game_backend_session_ended);
                        publishConfirmed(false);
                        return;
                    }
                    if (targetDesired == COMMAND_NORMAL) {
                        if (!"NORMAL restored".equals(response)) {
                            throw new SessionFailure(
                                GameAudioDiagnostics.Reason.RESTORATION_UNCERTAIN);
                        }
                        setRecovery(false);
                        confirmedLow = false;
                        connected = true;
                        players = 0;
                        status = getString(R.string.game_backend_session_ready);
                        String desiredFingerprint = "normal";
                        // State and the notification are published only when the request or the
                        // confirmed outcome changes, not on every heartbeat.
                        if (acknowledgedRequestSerial != targetSerial
                                || !desiredFingerprint.equals(acknowledgedFingerprint)) {
                            publishConfirmed(false);
                            updateNotification();
                            acknowledgedRequestSerial = targetSerial;
                            acknowledgedFingerprint = desiredFingerprint;
                        }
                    } else {
                        // A null reply is matched as empty and so fails. A reply ending in "
                        // uncertain" is reported as an uncertain restore; anything else counts as
                        // an invalid response.
                        Matcher match = LOW_RESPONSE.matcher(response == null ? "" : response);
                        if (!match.matches()) {
                            throw new SessionFailure(response != null
                                && response.endsWith(" uncertain")
                                    ? GameAudioDiagnostics.Reason.RESTORATION_UNCERTAIN
                                    : GameAudioDiagnostics.Reason.INVALID_RESPONSE);
                        }
                        players = Integer.parseInt(match.group(1));
                        boolean bypass = "1".equals(match.group(3));
                        float reported = Float.parseFloat(match.group(2));
                        // In bypass the helper must report unity gain; otherwise the reply must
                        // match the sent gain within 1e-6. For example, 20 dB sends 0.1, so
                        // "gain=0.1 bypass=0" passes but "gain=0.1 bypass=1" fails.
                        float expected = bypass ? 1f : gain;
                        if (!Float.isFinite(reported) || Math.abs(reported - expected) > 1e-6f) {
                            throw new SessionFailure(GameAudioDiagnostics.Reason.INVALID_GAIN);
                        }
                        confirmedLow = true;
                        connected = true;
                        status = bypass ? getString(R.string.game_backend_critical_bypass)
                            : getString(R.string.game_backend_low_active, targetAttenuationDb);
                        // The player count and bypass flag are part of the fingerprint, so a
                        // change in either republishes even when the request stays the same.
                        String desiredFingerprint = "low:" + targetAttenuationDb + ":"
                            + players + ":" + bypass;
                        if (acknowledgedRequestSerial != targetSerial
                                || !desiredFingerprint.equals(acknowledgedFingerprint)) {
                            publishConfirmed(true);
                            updateNotification();
                            acknowledgedRequestSerial = targetSerial;
                            acknowledgedFingerprint = desiredFingerprint;
                        }
                    }
                    if (targetDesired != acknowledgedDesired
                            || acknowledgedRequestSerial == targetSerial) {
                        Log.i("SeekerGameClient", response);
                        acknowledgedDesired = targetDesired;
                    }
                    // wait releases the lock. The loop resends the same command when the heartbeat
                    // expires, or sooner on a new request, a playback signal, helper death or the
                    // end of running.
                    long observedSerial = requestSerial;
                    long observedPlaybackSignal = playbackSignal;
                    long heartbeat = SystemClock.uptimeMillis() + HEARTBEAT_MS;
                    while (running && !helperDied && requestSerial == observedSerial
                            && playbackSignal == observedPlaybackSignal) {
                        long remaining = heartbeat - SystemClock.uptimeMillis();
                        if (remaining <= 0) break;
                        stateLock.wait(remaining);
                    }
                }
            }
        } catch (Exception error) {
            // Maps the exception to a reason: SessionFailure keeps its own, RemoteException
            // becomes TRANSPORT, and anything else is UNKNOWN.
            GameAudioDiagnostics.Reason reason = error instanceof SessionFailure
                ? ((SessionFailure) error).reason
                : error instanceof RemoteException
                    ? GameAudioDiagnostics.Reason.TRANSPORT
                    : GameAudioDiagnostics.Reason.UNKNOWN;
            GameAudioDiagnostics.record(this,
                GameAudioDiagnostics.Event.CLIENT_FAILURE, reason, error);
            boolean recovery = GameSetupState.hasRecovery(this);
            // A transport error counts as system death only if the link is also gone.
            boolean systemDeath = reason == GameAudioDiagnostics.Reason.HELPER_DIED
                || (reason == GameAudioDiagnostics.Reason.TRANSPORT && !GameAudioLink.isAlive());
            GameAudioRecoveryPolicy.Presentation presentation =
                GameAudioRecoveryPolicy.classify(systemDeath,
                        connected && !confirmedLow, recovery);
            if (running) {
                status = presentation
                        == GameAudioRecoveryPolicy.Presentation.RECOVERY_REQUIRED
                    ? getString(R.string.game_backend_session_recovery_warning)
                    : presentation
                        == GameAudioRecoveryPolicy.Presentation.ACCESS_LOST
                            ? getString(R.string.game_backend_session_access_lost)
                    : getString(R.string.game_backend_session_failed,
                        error.getClass().getSimpleName());
                safeAccessLost = presentation == GameAudioRecoveryPolicy.Presentation.ACCESS_LOST;
                Log.e("SeekerGameClient", "Advanced audio session failed", error);
            }
            // Best-effort restore: send STOP at unity gain. If that throws, ask STATUS. Either
            // "STOP restored" reply clears the recovery marker and replaces the failure status
            // with an interrupted-but-restored one.
            boolean restored = false;
            try {
                if (GameAudioLink.isAlive()) {
                    String response = GameAudioLink.command(COMMAND_STOP, 1f);
                    if ("STOP restored".equals(response)) {
                        setRecovery(false);
                        restored = true;
                    }
                }
            } catch (Exception cause) {
                GameAudioDiagnostics.record(this,
                    GameAudioDiagnostics.Event.STOP_FAILURE, cause);
                Log.w("SeekerGameClient", "Fail-open STOP was not acknowledged", cause);
                try {
                    if (GameAudioLink.isAlive()
                            && "STOP restored".equals(GameAudioLink.command(COMMAND_STATUS, 1f))) {
                        setRecovery(false);
                        restored = true;
                    }
                } catch (Exception statusError) {
                    GameAudioDiagnostics.record(this,
                        GameAudioDiagnostics.Event.STOP_FAILURE, statusError);
                }
            }
            if (restored) {
                status = getString(R.string.game_backend_session_interrupted_restored);
                safeAccessLost = false;
            }
            // Preferences are touched only when QuietModeService is not running; an access-lost
            // ending leaves the last error empty.
            if (!QuietModeService.isRunning()) {
                QuietModePreferences.setActive(this, false);
                QuietModePreferences.setLastError(this,
                    safeAccessLost ? "" : status);
            }
            publishState(this);
        } finally {
            GameAudioDiagnostics.record(this,
                GameAudioDiagnostics.Event.SERVICE_END, null);
            // Runs on every exit, normal or failed, so the shared flags never stay set after the
            // worker ends.
            ending = true;
            running = false;
            connected = false;
            confirmedLow = false;
            active = false;
            players = 0;
            // Only the owning instance writes the setup state and performs the controller
            // hand-off.
            if (runningInstance == this) {
                GameSetupState.write(this, safeAccessLost ? "lost" : "idle", status);
            }
            boolean detached;
            try {
                // Waits up to 6 s for the helper to detach; an interrupt counts as not detached
                // and the interrupt flag is restored.
                detached = !GameAudioLink.isAlive() || GameAudioLink.awaitDetached(DETACH_WAIT_MS);
            } catch (InterruptedException error) {
                detached = false;
                Thread.currentThread().interrupt();
            }
            if (runningInstance == this) {
                // The controller hears that the session ended only once detach is confirmed; the
                // UI is notified either way.
                if (detached) GameModeController.onGameSessionEnded(this);
                GameModeController.notifyUi(this);
                runningInstance = null;
            }
            // stopSelf is posted to the main thread because this code runs on the worker thread.
            handler.post(this::stopSelf);
        }
    }

    /**
     * Checked failure carrying a diagnostics reason, whose name becomes the message; the worker's
     * catch block reads the reason to choose the status and the recovery presentation.
     */
    private static final class SessionFailure extends IOException {
        final GameAudioDiagnostics.Reason reason;

        SessionFailure(GameAudioDiagnostics.Reason reason) {
            super(reason.name());
            this.reason = reason;
        }

        SessionFailure(GameAudioDiagnostics.Reason reason, IOException cause) {
            super(reason.name(), cause);
            this.reason = reason;
        }
    }

    /**
     * An I/O failure writing the recovery marker becomes RECOVERY_IO, which ends the session
     * through the worker's failure path.
     */
    private void setRecovery(boolean required) throws SessionFailure {
        try {
            GameSetupState.recovery(this, required);
        } catch (IOException error) {
            throw new SessionFailure(GameAudioDiagnostics.Reason.RECOVERY_IO, error);
        }
    }

    /**
     * Clears the last error and records whether attenuation is active before notifying the UI.
     */
    private void publishConfirmed(boolean attenuated) {
        QuietModePreferences.setLastError(this, "");
        QuietModePreferences.setActive(this, attenuated);
        publishState(this);
    }

    /**
     * Clamps to the preference limits and converts attenuation in dB to linear gain as
     * 10^(-dB/20); for example, 20 dB gives 0.1 and 6 dB about 0.501.
     */
    private static float gainForDb(int decibels) {
        int clamped = Math.max(QuietModePreferences.MIN_ATTENUATION_DB,
            Math.min(QuietModePreferences.MAX_ATTENUATION_DB, decibels));
        return (float) Math.pow(10d, -clamped / 20d);
    }

    private boolean hasNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13; earlier versions always
        // pass.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The content intent and the toggle use different request codes, 141 and 142, so the two
     * PendingIntents stay distinct.
     */
    private Notification notification() {
        PendingIntent content = PendingIntent.getActivity(this, NOTIFICATION_ID,
            new Intent(this, GameModeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The toggle asks for the opposite of the confirmed state: NORMAL while low is confirmed,
        // LOW otherwise.
        String nextAction = confirmedLow ? ACTION_NORMAL : ACTION_LOW;
        PendingIntent toggle = PendingIntent.getService(this, 142,
            new Intent(this, GameAudioService.class).setAction(nextAction),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String line = !connected ? getString(R.string.game_backend_audio_connecting) : status;
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_quiet_mode)
            .setContentTitle(getString(R.string.game_backend_audio_title))
            .setContentText(line)
            .setContentIntent(content)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setShowWhen(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true);
        // The toggle appears only while connected and not ending, since requests made while ending
        // are dropped.
        if (connected && !ending) {
            builder.addAction(android.R.drawable.ic_media_play,
                getString(confirmedLow ? R.string.game_backend_turn_off
                    : R.string.game_backend_turn_on), toggle);
        }
        // On Android 12 and later, asks for the foreground notification to be shown at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    /**
     * Does nothing once the worker has stopped, so a late update cannot bring back the
     * notification.
     */
    private void updateNotification() {
        if (running) {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
        }
    }

    private static void publishState(Context context) {
        GameModeController.notifyUi(context);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * If the worker is still running, this requests STOP with ending set so the worker restores
     * audio before it exits. runningInstance is cleared here only when the worker has already
     * finished; otherwise the worker's finally block clears it.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (audioManager != null) {
            audioManager.unregisterAudioPlaybackCallback(playbackCallback);
            audioManager = null;
        }
        if (playbackThread != null) {
            playbackThread.quitSafely();
            playbackThread = null;
        }
        synchronized (stateLock) {
            if (running) {
                ending = true;
                desired = COMMAND_STOP;
                requestSerial++;
                stateLock.notifyAll();
            }
        }
        if (!running && runningInstance == this) runningInstance = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}

/*
 * Runs a foreground setup session that finds this device's own wireless-debugging pairing and
 * connect services over mDNS, pairs with a six-digit code if needed, opens a loopback ADB
 * connection and starts a shell-side helper through app_process. The first PAIR or START intent
 * sets the session up, and later CODE or CANCEL intents act on it. Discovery callbacks and
 * timeouts run on the main-thread handler, while begin hands the blocking ADB work to one worker
 * thread. Progress flows through setStatus into GameSetupState, a UI broadcast and the ongoing
 * notification. Success needs both the helper's READY line and the "handoff" phase written by
 * GameHandoffProvider before GameAudioService is started.
 */
package app.eltabex.seekerquiet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import io.github.muntashirakon.adb.AdbPairingRequiredException;
import io.github.muntashirakon.adb.AdbStream;
import io.github.muntashirakon.adb.android.AdbMdns;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameBootstrapService extends Service {
    public static final String ACTION_PAIR = "app.eltabex.seekerquiet.game.PAIR";
    public static final String ACTION_START = "app.eltabex.seekerquiet.game.START";
    public static final String ACTION_CODE = "app.eltabex.seekerquiet.game.CODE";
    public static final String ACTION_CANCEL = "app.eltabex.seekerquiet.game.CANCEL";
    public static final String EXTRA_PAIRING_CODE = "pairing_code";
    private static final String CHANNEL_ID = "game-setup";
    private static final int NOTIFICATION_ID = 142;
    /**
     * Whole-session limit, counted from the first PAIR or START intent. When it fires, finish
     * reports a timeout unless the session has already ended, because finish returns early once
     * finishing is set.
     */
    private static final long SETUP_TIMEOUT_MS = 180_000L;
    /**
     * Limit counted from begin. It covers pairing, the wait of up to 8 s for a connect port, the
     * TLS connect and the helper's answer.
     */
    private static final long CONNECTION_TIMEOUT_MS = 25_000L;

    /**
     * Discovery callbacks, timeouts and worker results are posted here, so status and mode change
     * only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so bootstrap attempts run one after another. The busy guards keep a second
     * begin from being queued during an attempt.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AdbMdns pairingDiscovery;
    private AdbMdns connectDiscovery;
    /**
     * Stays -1 until discovery reports a local service. The port is written on the main thread and
     * read by the worker, hence volatile.
     */
    private volatile int pairingPort = -1;
    private volatile int connectPort = -1;
    private volatile boolean destroyed;
    private volatile boolean busy;
    /**
     * Set once by finish. Callbacks and the worker check it so that nothing acts after the session
     * has ended.
     */
    private volatile boolean finishing;
    /**
     * Read and written only in onStartCommand on the main thread. The first PAIR or START sets it,
     * and later intents skip the setup block.
     */
    private boolean initialized;
    /**
     * Holds ACTION_PAIR or ACTION_START from the first intent. It is null before then, so an early
     * CODE intent matches nothing.
     */
    private String mode;
    private String status = "";
    private String phase = "preparing";
    private GameAdbIdentity adb;

    @Override public void onCreate() {
        super.onCreate();
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.game_backend_setup_channel),
                NotificationManager.IMPORTANCE_DEFAULT);
        // Silent and without vibration, because the notification is re-posted on every status
        // change.
        channel.setSound(null, null);
        channel.enableVibration(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as a cancel.
        String action = intent == null ? ACTION_CANCEL : intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            finish("cancelled", getString(R.string.game_backend_setup_cancelled));
            return START_NOT_STICKY;
        }
        if (!initialized) {
            // A first intent that is neither PAIR nor START stops the service before any
            // notification is posted.
            if (!ACTION_PAIR.equals(action) && !ACTION_START.equals(action)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            initialized = true;
            // startForeground runs before the consent and recovery checks, so even those early
            // failures appear in the notification before the service stops.
            startForeground(NOTIFICATION_ID, notification());
            if (!GameModeController.hasConsent(this)) {
                finish(getString(R.string.game_backend_consent_required));
                return START_NOT_STICKY;
            }
            if (GameSetupState.hasRecovery(this)) {
                finish(getString(R.string.game_backend_recovery_reboot));
                return START_NOT_STICKY;
            }
            mode = action;
            setStatus(ACTION_PAIR.equals(mode)
                    ? getString(R.string.game_backend_setup_pair_instructions)
                    : getString(R.string.game_backend_setup_start_instructions));
            // Posted to the handler, so removeCallbacksAndMessages in onDestroy drops it if the
            // session ends first.
            handler.postDelayed(() -> finish(getString(R.string.game_backend_setup_timeout)), SETUP_TIMEOUT_MS);
            // Only ports from local addresses are kept. In pair mode, the first pairing port
            // prompts for the code, and notification() then adds the reply action because
            // pairingPort > 0.
            pairingDiscovery = new AdbMdns(this, "adb-tls-pairing", (host, port) -> handler.post(() -> {
                if (!destroyed && !finishing && local(host)) {
                    pairingPort = port;
                    if (ACTION_PAIR.equals(mode) && !busy && pairingPort > 0) {
                        setStatus(getString(R.string.game_backend_setup_enter_code));
                    }
                }
            }));
            // In start mode, the first local connect port starts begin(null) at once. busy keeps
            // later callbacks from starting a second attempt.
            connectDiscovery = new AdbMdns(this, "adb-tls-connect", (host, port) -> handler.post(() -> {
                if (!destroyed && !finishing && local(host)) {
                    connectPort = port;
                    if (ACTION_START.equals(mode) && connectPort > 0 && !busy) {
                        begin(null);
                    }
                }
            }));
            pairingDiscovery.start();
            connectDiscovery.start();
        }
        // CODE intents are ignored in start mode and while an attempt is running.
        if (ACTION_CODE.equals(action) && ACTION_PAIR.equals(mode) && !busy) {
            String code = intent.getStringExtra(EXTRA_PAIRING_CODE);
            intent.removeExtra(EXTRA_PAIRING_CODE);
            // The trimmed code must be exactly six digits, so " 123456 " passes while "12345" and
            // "12a456" fail. A valid code that arrives before any pairing port is known also gets
            // the invalid-code status.
            if (code != null && code.trim().matches("[0-9]{6}") && pairingPort >= 1) {
                begin(code.trim());
            } else {
                setStatus(getString(R.string.game_backend_setup_code_invalid));
            }
        }
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Accepts loopback or an address bound to one of this device's interfaces. A SocketException
     * counts as not local.
     */
    private boolean local(InetAddress host) {
        if (host == null) return false;
        try { return host.isLoopbackAddress() || NetworkInterface.getByInetAddress(host) != null; }
        catch (SocketException ignored) { return false; }
    }

    /**
     * A null code means connect with the saved pairing, and a non-null code means pair first. busy
     * is set before anything else so the discovery callbacks and the CODE path stop acting.
     */
    private void begin(final String code) {
        busy = true;
        phase = code == null ? "connecting" : "pairing";
        setStatus(code == null
                ? getString(R.string.game_backend_setup_connecting)
                : getString(R.string.game_backend_setup_pairing));
        // The session timeout from onStartCommand stays posted as well. Whichever fires first ends
        // the session, and the later one is ignored by finish.
        handler.postDelayed(() -> finish(getString(R.string.game_backend_connection_timeout)), CONNECTION_TIMEOUT_MS);
        // pairingPort is captured on the main thread. connectPort is read later in the loop
        // because in pair mode it may arrive after pairing.
        final int port = pairingPort;
        worker.execute(() -> {
            try {
                // A fresh nonce is written before each attempt. GameHandoffProvider compares
                // against the current key file, so a nonce from an earlier attempt no longer
                // matches.
                rotateNonce();
                adb = new GameAdbIdentity();
                if (code != null) {
                    adb.pair("127.0.0.1", port, code);
                    GameSetupState.markPaired(this);
                    Log.i("SeekerGameSetup", "PAIR_OK own AndroidKeyStore identity");
                }
                // Waits up to 8 s in 100 ms steps for a connect port, checking destroyed each
                // time.
                long deadline = SystemClock.uptimeMillis() + 8_000L;
                while (connectPort < 1 && SystemClock.uptimeMillis() < deadline && !destroyed) Thread.sleep(100L);
                // The timeout or a cancel may have ended the session while the worker was blocked.
                // If so, it stops quietly, because finish already ran.
                if (destroyed || finishing) return;
                if (connectPort < 1 || !adb.connect("127.0.0.1", connectPort)) throw new IOException("Local TLS unavailable");
                GameSetupState.markPaired(this);
                if (destroyed || finishing) return;
                Log.i("SeekerGameSetup", "TLS_CONNECTED loopback");
                // Returns only after the helper prints READY. Every other answer throws one of the
                // exceptions handled below.
                launchHelper();
                adb.close();
                adb = null;
                Log.i("SeekerGameSetup", "BOOT_DISPATCHED ADB_DISCONNECTED");
                // The helper must have called GameHandoffProvider, which writes phase "handoff".
                // READY alone is not enough.
                if (!"handoff".equals(GameSetupState.read(this).phase)) {
                    throw new IOException("Authenticated Binder handoff missing");
                }
                if (!destroyed && !finishing) {
                    // Posted to the main thread, with the state checked again because the session
                    // may have ended between the worker's check and this callback.
                    handler.post(() -> {
                        if (!destroyed && !finishing) {
                            startForegroundService(new Intent(this, GameAudioService.class)
                                    .setAction(GameAudioService.ACTION_NORMAL));
                            finish("ready", getString(R.string.game_backend_setup_ready));
                        }
                    });
                }
            } catch (AdbPairingRequiredException error) {
                // Each catch maps a failure to a phase and message on the main thread. finish
                // drops it if the session already ended.
                Log.w("SeekerGameSetup", "Saved ADB pairing was rejected; re-pairing required");
                handler.post(() -> finish("pairing_required",
                        getString(R.string.game_ui_status_pairing_required)));
            } catch (UsbConfigurationRequiredException error) {
                Log.w("SeekerGameSetup", "USB default configuration must be NONE");
                handler.post(() -> finish("usb_configuration",
                        getString(R.string.game_backend_usb_configuration_required)));
            } catch (UsbConfigurationCheckFailedException error) {
                Log.e("SeekerGameSetup", "USB default configuration check failed");
                handler.post(() -> finish("error",
                        getString(R.string.game_backend_usb_configuration_check_failed)));
            } catch (DebuggingRequiredException error) {
                Log.w("SeekerGameSetup", "At least one debugging mode must remain enabled");
                handler.post(() -> finish("error",
                        getString(R.string.game_backend_debugging_required)));
            } catch (DebuggingCheckFailedException error) {
                Log.e("SeekerGameSetup", "Debugging state check failed");
                handler.post(() -> finish("error",
                        getString(R.string.game_backend_debugging_check_failed)));
            } catch (Exception error) {
                // Only the exception's class name reaches the user message, while the full stack
                // goes to the log.
                Log.e("SeekerGameSetup", "Bootstrap failed: " + error.getClass().getSimpleName(), error);
                handler.post(() -> finish(getString(R.string.game_backend_setup_failed,
                        error.getClass().getSimpleName())));
            }
        });
    }

    /**
     * Makes 32 random bytes and passes them to GameSetupState.beginGeneration before writing them
     * to handoff.key. The AtomicFile write means readers see either the old or the new complete
     * file. The local buffer is zeroed on every exit.
     */
    private void rotateNonce() throws IOException {
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        File directory = GameModeController.dataDir(this);
        // The third check accepts a directory that mkdirs failed to create because it appeared in
        // the meantime.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Game data directory unavailable");
        }
        AtomicFile file = new AtomicFile(new File(directory, "handoff.key"));
        FileOutputStream output = null;
        try {
            GameSetupState.beginGeneration(this, nonce);
            output = file.startWrite();
            output.write(nonce);
            file.finishWrite(output);
        } catch (IOException error) {
            // failWrite discards the partial write and leaves the previous key file in place.
            if (output != null) file.failWrite(output);
            throw error;
        } finally { Arrays.fill(nonce, (byte) 0); }
    }

    /**
     * Lines the helper may print instead of READY. They match the names in
     * GameDebuggingPolicy.Result, and launchHelper maps each one to its own exception.
     */
    private static final String USB_CONFIGURATION_REQUIRED = "USB_CONFIGURATION_REQUIRED";
    private static final String USB_CONFIGURATION_CHECK_FAILED = "USB_CONFIGURATION_CHECK_FAILED";
    private static final String DEBUGGING_REQUIRED = "DEBUGGING_REQUIRED";
    private static final String DEBUGGING_CHECK_FAILED = "DEBUGGING_CHECK_FAILED";

    /**
     * Marker exceptions that let begin's catch blocks choose a phase and message for each helper
     * answer.
     */
    private static final class UsbConfigurationRequiredException extends Exception { }
    private static final class UsbConfigurationCheckFailedException extends Exception { }
    private static final class DebuggingRequiredException extends Exception { }
    private static final class DebuggingCheckFailedException extends Exception { }

    private void launchHelper() throws Exception {
        String apk = getApplicationInfo().sourceDir;
        // The APK path must sit under /data/app, end in base.apk and use only the listed
        // characters. The character set has no single quote, so the path cannot break out of the
        // quoted CLASSPATH in the script.
        if (!apk.matches("/data/app/[A-Za-z0-9_~./=+\\-]+/base\\.apk")) {
            throw new IOException("Unexpected APK path");
        }
        // Runs GameShellBootstrap from this APK through app_process over the ADB exec stream,
        // passing this app's uid as its only argument.
        String script = "CLASSPATH='" + apk
                + "' app_process /system/bin app.eltabex.seekerquiet.GameShellBootstrap "
                + android.os.Process.myUid();
        byte[] nonce = new byte[32];
        File keyFile = new File(GameModeController.dataDir(this), "handoff.key");
        // Reads back the nonce that rotateNonce just wrote. readFully throws if the file holds
        // fewer than 32 bytes.
        try (DataInputStream key = new DataInputStream(new FileInputStream(keyFile))) {
            key.readFully(nonce);
        }
        try (AdbStream stream = adb.openStream("exec:" + script)) {
            OutputStream output = stream.openOutputStream();
            // The nonce is passed on the stream's input rather than in the command line.
            output.write(nonce);
            output.flush();
            BufferedReader input = new BufferedReader(new InputStreamReader(
                    stream.openInputStream(), StandardCharsets.US_ASCII));
            // The helper's first line decides the outcome. A null line, meaning the stream closed,
            // falls through to the IOException.
            String result = input.readLine();
            if (USB_CONFIGURATION_REQUIRED.equals(result)) {
                throw new UsbConfigurationRequiredException();
            }
            if (USB_CONFIGURATION_CHECK_FAILED.equals(result)) {
                throw new UsbConfigurationCheckFailedException();
            }
            if (DEBUGGING_REQUIRED.equals(result)) {
                throw new DebuggingRequiredException();
            }
            if (DEBUGGING_CHECK_FAILED.equals(result)) {
                throw new DebuggingCheckFailedException();
            }
            if (!"READY".equals(result)) {
                throw new IOException("Helper readiness not acknowledged");
            }
        } finally {
            Arrays.fill(nonce, (byte) 0);
        }
    }

    /**
     * Rebuilt on every setStatus, so the actions shown follow the current mode, port and busy
     * state.
     */
    private Notification notification() {
        PendingIntent cancel = PendingIntent.getService(this, NOTIFICATION_ID,
                new Intent(this, GameBootstrapService.class).setAction(ACTION_CANCEL),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_quiet_mode)
                .setContentTitle(getString(R.string.game_backend_setup_title))
                .setContentText(status)
                .setStyle(new Notification.BigTextStyle().bigText(status))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_delete,
                        getString(R.string.game_backend_cancel), cancel);
        if (ACTION_PAIR.equals(mode) && pairingPort > 0 && !busy) {
            // Must be FLAG_MUTABLE so the system can attach the RemoteInput result. The reply goes
            // to GamePairingReceiver, which sends it back here as ACTION_CODE.
            PendingIntent reply = PendingIntent.getBroadcast(this, 143,
                    new Intent(this, GamePairingReceiver.class).setAction(ACTION_CODE),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_edit,
                    getString(R.string.game_backend_enter_code), reply)
                    .addRemoteInput(new RemoteInput.Builder(EXTRA_PAIRING_CODE)
                            .setLabel(getString(R.string.game_backend_pairing_code_label)).build())
                    .build());
        }
        return builder.build();
    }

    /**
     * Does nothing after onDestroy. Otherwise it stores the status with the current phase,
     * notifies the UI and re-posts the notification.
     */
    private void setStatus(String value) {
        if (destroyed) return;
        status = value;
        GameSetupState.write(this, phase, value);
        GameModeController.notifyUi(this);
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
    }

    /**
     * The single-argument form always records the "error" phase.
     */
    private void finish(String value) { finish("error", value); }

    /**
     * Only the first call takes effect. Later timeouts, cancels and worker results are dropped.
     */
    private void finish(String nextPhase, String value) {
        if (destroyed || finishing) return;
        finishing = true;
        phase = nextPhase;
        setStatus(value);
        stopSelf();
    }

    @Override public void onDestroy() {
        // A destroy without finish, such as a stop by the system, is recorded as cancelled.
        if (!finishing) {
            GameSetupState.write(this, "cancelled",
                    getString(R.string.game_backend_setup_cancelled));
        }
        destroyed = true;
        // Drops pending timeouts and any worker results already posted.
        handler.removeCallbacksAndMessages(null);
        if (pairingDiscovery != null) pairingDiscovery.stop();
        if (connectDiscovery != null) connectDiscovery.stop();
        adb = null;
        // Interrupts the worker, including its sleep in the connect-port wait.
        worker.shutdownNow();
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
        // Ends this app's process after teardown, which takes down everything else running in it
        // too.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

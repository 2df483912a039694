/*
 * Runs as a standalone entry point under the shell uid. It takes the owning app's uid as its only
 * argument and a 32-byte nonce on standard input. Only when the device's debugging settings pass
 * does it start GameShellMain as a detached app_process child, hand it the owner uid and the
 * nonce, and wait for a READY line. A failed check, or READY from the child, is reported as one
 * line on standard output, while other failures escape as exceptions.
 */
package app.eltabex.seekerquiet;

import android.os.IBinder;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class GameShellBootstrap {
    private GameShellBootstrap() {}

    public static void main(String[] args) throws Exception {
        // 2000 is the shell uid, and the one argument must be an app uid of at least
        // FIRST_APPLICATION_UID.
        if (android.os.Process.myUid() != 2000 || args.length != 1) {
            throw new SecurityException("Shell only");
        }
        int ownerUid = Integer.parseInt(args[0]);
        if (ownerUid < android.os.Process.FIRST_APPLICATION_UID) throw new SecurityException("Invalid owner");
        byte[] nonce = new byte[32];
        Process child = null;
        boolean ready = false;
        try {
            // readFully blocks until all 32 bytes arrive and throws if input ends early, so a
            // short nonce never reaches the child.
            new DataInputStream(System.in).readFully(nonce);
            GameDebuggingPolicy.Result debugging = checkDebuggingPrerequisites();
            if (debugging != GameDebuggingPolicy.Result.READY) {
                printResult(debugging.name());
                return;
            }
            // nohup lets the child keep running after this process and its shell session end; the
            // owner uid is passed on as the child's argument.
            ProcessBuilder builder = new ProcessBuilder("/system/bin/nohup",
                    "/system/bin/app_process", "/system/bin",
                    "--nice-name=seeker_quiet_games", "app.eltabex.seekerquiet.GameShellMain",
                    args[0]);
            builder.redirectError(new File("/dev/null"));
            child = builder.start();
            // Closing the stream after the nonce marks the end of the child's input.
            try (OutputStream output = child.getOutputStream()) {
                output.write(nonce);
                output.flush();
            }
            String line = new BufferedReader(new InputStreamReader(child.getInputStream(),
                    StandardCharsets.US_ASCII)).readLine();
            if (!"READY".equals(line)) throw new IOException("Helper not ready");
            ready = true;
            printResult("READY");
        } finally {
            // The nonce buffer is zeroed on every exit path, and a child that never confirmed
            // READY is destroyed rather than left running.
            Arrays.fill(nonce, (byte) 0);
            if (!ready && child != null) child.destroy();
        }
    }

    /**
     * The first check passes no USB data; the USB service is queried only when that check returns
     * USB_CONFIGURATION_CHECK_FAILED. Failing to read either setting gives DEBUGGING_CHECK_FAILED,
     * while a failed USB query keeps USB_CONFIGURATION_CHECK_FAILED.
     */
    private static GameDebuggingPolicy.Result checkDebuggingPrerequisites() {
        final Integer enabled;
        final Integer wirelessEnabled;
        try {
            enabled = debuggingSetting("adb_enabled");
            wirelessEnabled = debuggingSetting("adb_wifi_enabled");
        } catch (Exception | LinkageError ignored) {
            return GameDebuggingPolicy.Result.DEBUGGING_CHECK_FAILED;
        }
        GameDebuggingPolicy.Result result = GameDebuggingPolicy.check(enabled,
                wirelessEnabled, null);
        if (result != GameDebuggingPolicy.Result.USB_CONFIGURATION_CHECK_FAILED) return result;
        try {
            return GameDebuggingPolicy.check(enabled, wirelessEnabled, screenUnlockedFunctions());
        } catch (Exception | LinkageError ignored) {
            return GameDebuggingPolicy.Result.USB_CONFIGURATION_CHECK_FAILED;
        }
    }

    /**
     * A timeout after 3 seconds, a nonzero exit, empty output or more than one line all throw; the
     * single trimmed line goes to GameDebuggingPolicy.parseEnabledSetting.
     */
    private static Integer debuggingSetting(String key) throws Exception {
        Process process = new ProcessBuilder("/system/bin/settings", "get", "global", key)
                .redirectError(new File("/dev/null")).start();
        try {
            if (!process.waitFor(3, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("Debugging setting unavailable");
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.US_ASCII))) {
                String value = reader.readLine();
                if (value == null || reader.readLine() != null) {
                    throw new IOException("Invalid debugging setting response");
                }
                return GameDebuggingPolicy.parseEnabledSetting(value.trim());
            }
        } finally {
            // Destroying the process in finally also ends one that outlived the timeout.
            process.destroy();
        }
    }

    /**
     * Reaches the usb service and IUsbManager through reflection; a missing service, a null proxy
     * or a reply that is not a Long throws, and the caller maps that to
     * USB_CONFIGURATION_CHECK_FAILED.
     */
    private static long screenUnlockedFunctions() throws Exception {
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        Object binder = serviceManager.getMethod("getService", String.class)
                .invoke(null, "usb");
        if (!(binder instanceof IBinder)) throw new IOException("USB service unavailable");
        Object manager = Class.forName("android.hardware.usb.IUsbManager$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
        if (manager == null) throw new IOException("USB manager unavailable");
        Object functions = Class.forName("android.hardware.usb.IUsbManager")
                .getMethod("getScreenUnlockedFunctions").invoke(manager);
        if (!(functions instanceof Long)) {
            throw new IOException("Invalid USB configuration response");
        }
        return (Long) functions;
    }

    private static void printResult(String result) {
        // Flushed at once so the reader receives the line without waiting on a buffer.
        System.out.println(result);
        System.out.flush();
    }
}

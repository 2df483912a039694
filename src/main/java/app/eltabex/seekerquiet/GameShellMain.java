/*
 * Runs as a shell-uid helper process that lowers the volume of other apps' media and game players
 * for one owner app, then puts them back to full volume. main checks the caller, reads a nonce,
 * and publishes a Binder through GameShellHandoff. Binder transactions and a 300 ms poll loop then
 * drive updateLow and restore under the helper's monitor. The touched and applied maps are the
 * shared state: they record which player proxies this process has changed and at what gain, so
 * every exit path can return them to 1.0. GameAudioLease decides when the low state has expired or
 * been interrupted.
 */
package app.eltabex.seekerquiet;

import android.media.AudioAttributes;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Separated helper: apply a gain to eligible playback players, then restore afterwards. */
public final class GameShellMain {
    /**
     * Log tag shared by every SET, RESTORE and failure message, so one logcat filter shows the
     * whole attenuation history.
     */
    private static final String TAG = "SeekerGameAudio";
    private static final long PLAYER_POLL_MS = 300L;
    private static final long TERMINAL_QUERY_MS = 5_000L;
    /**
     * Amplitude 10^-1.5 is about 0.0316, which is 20·log10(0.0316) = -30 dB. This is the lower
     * bound checked by isAllowedGain.
     */
    private static final float MIN_GAIN = (float) Math.pow(10.0, -1.5);
    /**
     * Amplitude 10^-0.15 is about 0.708, which is -3 dB. A gain of 1.0 (no attenuation) is
     * therefore rejected for LOW; full volume comes only from restore.
     */
    private static final float MAX_GAIN = (float) Math.pow(10.0, -0.15);
    private final Object audio;
    private final Method configurations;
    private final Method clientUid;
    private final Method playerId;
    private final Method playerProxy;
    private final Method attributes;
    private final Method active;
    private final Method setVolume;
    private final int ownerUid;
    /**
     * Proxy of every player this process has set a gain on, keyed by player interface id. A key
     * stays here until a restore call succeeds or the player disappears from the playback list.
     */
    private final Map<Integer, Object> touched = new HashMap<>();
    /**
     * Last gain set per player id. updateLow compares against it so an unchanged gain is not sent
     * again on every poll.
     */
    private final Map<Integer, Float> applied = new HashMap<>();
    /**
     * Exception from the most recent failed restore, or null. It is reset at the start of each
     * restore() and read into the next diagnostic.
     */
    private Throwable restorationFailure;
    private long diagnosticSequence;
    private String diagnostic;
    /**
     * Last diagnostic that reported a timeout, a failure or an uncertain restore. Later successful
     * diagnostics overwrite diagnostic but not this field, so the client can still read it.
     */
    private String retainedFailure;
    /**
     * Read once at construction; it is reported only in diagnostics.
     */
    private final int inheritedDaemonGroup = inheritedDaemonGroup();

    /** Returns 0 when the cgroup cannot be read or names no daemon pid. */
    private static int inheritedDaemonGroup() {
        try {
            // Scans the process's own cgroup lines. An I/O error or a missing file lands in the
            // catch and yields 0.
            for (String line : Files.readAllLines(Paths.get("/proc/self/cgroup"))) {
                String prefix = "0::/system/uid_0/pid_";
                if (line.startsWith(prefix)) {
                    String suffix = line.substring(prefix.length());
                    // The 1–9 digit limit keeps parseInt below Integer.MAX_VALUE. For example,
                    // "0::/system/uid_0/pid_4321" returns 4321, while a 10-digit suffix is skipped
                    // and the method falls through to 0.
                    if (suffix.matches("[0-9]{1,9}")) {
                        return Integer.parseInt(suffix);
                    }
                }
            }
        } catch (Exception ignored) {
            return 0;
        }
        return 0;
    }

    private void diagnostic(String cause, String result, Throwable failure, long idleBeforeClear) {
        // The sequence number rises on every call, so a client can tell whether the diagnostic
        // string changed between two replies.
        diagnostic = "seq=" + (++diagnosticSequence)
                + " cause=" + cause
                + " result=" + result
                + " error=" + GameAudioDiagnostics.errorKind(failure)
                + " restore_error=" + GameAudioDiagnostics.errorKind(restorationFailure)
                + " uptime_ms=" + SystemClock.uptimeMillis()
                + " elapsed_ms=" + SystemClock.elapsedRealtime()
                + " idle_ms=" + idleBeforeClear
                + " daemon_group_pid=" + inheritedDaemonGroup;
        // "command_failure" and "poll_failure" both match the endsWith check. A STOP whose restore
        // failed is retained through the "uncertain" result.
        if ("timeout".equals(cause) || cause.endsWith("failure") || "uncertain".equals(result)) retainedFailure = diagnostic;
    }


    /**
     * Every lookup is reflective against hidden platform classes. Any missing class or method
     * throws out of the constructor, and main then aborts before publishing the Binder.
     */
    private GameShellMain(int ownerUid) throws Exception {
        this.ownerUid = ownerUid;
        Class<?> sm = Class.forName("android.os.ServiceManager");
        IBinder binder = (IBinder) sm.getMethod("getService", String.class).invoke(null, "audio");
        Class<?> svc = Class.forName("android.media.IAudioService");
        audio = Class.forName("android.media.IAudioService$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
        configurations = svc.getMethod("getActivePlaybackConfigurations");

        Class<?> config = Class.forName("android.media.AudioPlaybackConfiguration");
        clientUid = config.getMethod("getClientUid");
        playerId = config.getMethod("getPlayerInterfaceId");
        playerProxy = config.getMethod("getPlayerProxy");
        attributes = config.getMethod("getAudioAttributes");
        active = config.getMethod("isActive");
        setVolume = Class.forName("android.media.PlayerProxy")
                .getMethod("setVolume", float.class);
    }

    /** Attenuates eligible media players, or restores them all while a critical stream plays. */
    synchronized Result updateLow(float gain) throws Exception {
        // The gain is checked again here, so the poll loop and the Binder path share the same
        // bound.
        if (!isAllowedGain(gain)) throw new SecurityException("Gain outside -30..-3 dB");
        // Counts every eligible player, including ones already at this gain.
        int players = 0;
        boolean bypass = false;
        // One snapshot of all listed playback configurations. The set named activePlayers collects
        // every listed player id, whether or not isActive is true.
        List<?> playbackConfigs = (List<?>) configurations.invoke(audio);
        Set<Integer> activePlayers = new HashSet<>();
        Set<Integer> eligiblePlayers = new HashSet<>();
        Map<Integer, Object> playerProxies = new HashMap<>();
        for (Object p : playbackConfigs) {
            int piid = (int) playerId.invoke(p);
            activePlayers.add(piid);
            boolean playerActive = (boolean) active.invoke(p);
            int usage = ((AudioAttributes) attributes.invoke(p)).getUsage();
            // Only a player that is currently active with an alarm, ringtone, notification or
            // voice-call usage forces bypass. An inactive alarm player does not.
            if (playerActive && isCriticalUsage(usage)) {
                bypass = true;
            }
            int uid = (int) clientUid.invoke(p);
            // Eligible players are media or game players of another app in the owner's Android
            // user. The owner's own players are never attenuated.
            if (isEligibleUid(ownerUid, uid) && isMediaUsage(usage)) {
                Object proxy = playerProxy.invoke(p);
                // Throwing here leaves touched unchanged. Both callers react by calling restore
                // and marking the lease interrupted.
                if (proxy == null) throw new IllegalStateException("Player proxy unavailable");
                eligiblePlayers.add(piid);
                playerProxies.put(piid, proxy);
            }
        }
        // Players that no longer appear in the configuration list are dropped from tracking
        // without a setVolume call, because their proxies no longer belong to a listed player.
        Set<Integer> released = new HashSet<>(touched.keySet());
        released.removeAll(activePlayers);
        for (int piid : released) {
            touched.remove(piid);
            applied.remove(piid);
        }
        Set<Integer> toRestore = new HashSet<>(touched.keySet());
        if (bypass) {
            // During bypass, every tracked player goes back to 1.0 while the critical stream
            // plays. On the next poll without bypass they are re-attenuated as new entries.
            if (!restoreIds(toRestore)) throw new IllegalStateException("Previously attenuated player not restored");
        } else {
            // Restores tracked players that are still listed but are no longer eligible, for
            // example after a player changed its usage away from media or game.
            toRestore.removeAll(eligiblePlayers);
            if (!restoreIds(toRestore)) throw new IllegalStateException("Previously attenuated player not restored");
            for (Map.Entry<Integer, Object> p : playerProxies.entrySet()) {
                players++;
                if (!touched.containsKey(p.getKey())) {
                    // The proxy is recorded before setVolume. If the call throws, the player stays
                    // tracked and a later restore still tries to set it back to 1.0.
                    touched.put(p.getKey(), p.getValue());
                    setVolume.invoke(p.getValue(), gain);
                    applied.put(p.getKey(), gain);
                    Log.i(TAG, "SET piid=" + p.getKey() + " gain=" + gain);
                } else if (!Float.valueOf(gain).equals(applied.get(p.getKey()))) {
                    setVolume.invoke(p.getValue(), gain);
                    touched.put(p.getKey(), p.getValue());
                    applied.put(p.getKey(), gain);
                }
            }
        }
        // On bypass the counter was never incremented, so the reply reports players=0 and gain
        // 1.0.
        return new Result(players, bypass ? 1.0f : gain, bypass);
    }

    /** Restores full volume on every attenuated player; returns false if any restore failed. */
    synchronized boolean restore() {
        restorationFailure = null;
        boolean restored = true;
        try {
            Set<Integer> activePlayers = new HashSet<>();
            // Same release pruning as updateLow. If the list cannot be read, the warning is logged
            // and every tracked player is still restored below.
            for (Object p : (List<?>) configurations.invoke(audio)) {
                activePlayers.add((Integer) playerId.invoke(p));
            }
            Set<Integer> released = new HashSet<>(touched.keySet());
            released.removeAll(activePlayers);
            for (int piid : released) {
                touched.remove(piid);
                applied.remove(piid);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not confirm released players before restore", e);
        }
        // Iterates over a copy because successful entries are removed from touched inside the
        // loop. Failed entries remain for the next restore attempt.
        for (Map.Entry<Integer, Object> p : new HashMap<>(touched).entrySet()) {
            try {
                setVolume.invoke(p.getValue(), 1.0f);
                Log.i(TAG, "RESTORE piid=" + p.getKey() + " gain=1.0");
                touched.remove(p.getKey());
                applied.remove(p.getKey());
            } catch (Exception e) {
                restored = false;
                restorationFailure = e;
                Log.w(TAG, "Restore failed/released piid=" + p.getKey(), e);
            }
        }
        return restored;
    }

    /**
     * Restores only the given ids, skipping ones not tracked. Unlike restore(), a failure here
     * does not set restorationFailure.
     */
    private boolean restoreIds(Set<Integer> ids) {
        boolean restored = true;
        for (Integer piid : ids) {
            Object proxy = touched.get(piid);
            // Ids from the eligible-set difference are always tracked, but the null check makes
            // the method tolerate any set of ids.
            if (proxy == null) continue;
            try {
                setVolume.invoke(proxy, 1.0f);
                Log.i(TAG, "RESTORE changed/inactive piid=" + piid + " gain=1.0");
                touched.remove(piid);
                applied.remove(piid);
            } catch (Exception e) {
                restored = false;
                Log.w(TAG, "Deferred restore piid=" + piid, e);
            }
        }
        return restored;
    }

    static boolean isAllowedGain(float gain) {
        return Float.isFinite(gain) && gain >= MIN_GAIN && gain <= MAX_GAIN;
    }

    static boolean isMediaUsage(int usage) {
        return usage == AudioAttributes.USAGE_MEDIA || usage == AudioAttributes.USAGE_GAME;
    }

    static boolean isEligibleUid(int ownerUid, int clientUid) {
        // A uid is userId × 100000 plus app id. With owner 1010123 (user 10), client 1010150 is
        // eligible. Client 10150 is in user 0 and is rejected, and client 1001000 has app id 1000,
        // below FIRST_APPLICATION_UID, so it is rejected too.
        int app = clientUid % 100_000;
        return clientUid / 100_000 == ownerUid / 100_000
                && app >= android.os.Process.FIRST_APPLICATION_UID
                && app <= android.os.Process.LAST_APPLICATION_UID
                && clientUid != ownerUid;
    }

    static boolean isCriticalUsage(int usage) {
        return usage == AudioAttributes.USAGE_ALARM
                || usage == AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                || usage == AudioAttributes.USAGE_NOTIFICATION
                || usage == AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST
                || usage == AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT
                || usage == AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED
                || usage == AudioAttributes.USAGE_NOTIFICATION_EVENT
                || usage == AudioAttributes.USAGE_VOICE_COMMUNICATION
                || usage == AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING;
    }

    /**
     * Reply payload of updateLow, serialised into the status string by wire().
     */
    private static final class Result {
        final int players;
        final float gain;
        final boolean bypass;

        Result(int players, float gain, boolean bypass) {
            this.players = players;
            this.gain = gain;
            this.bypass = bypass;
        }

        String wire() {
            // Example: "uid=2000 pid=4321 players=2 gain=0.1 bypass=0". The uid is written as a
            // fixed literal, not read from the process.
            return String.format(Locale.US, "uid=2000 pid=%d players=%d gain=%s bypass=%d",
                    android.os.Process.myPid(), players, Float.toString(gain), bypass ? 1 : 0);
        }
    }

    public static void main(String[] args) throws Exception {
        // Accepts exactly one argument, the owner uid, and only when running as uid 2000. A
        // non-numeric argument makes parseInt throw on the next line.
        if (android.os.Process.myUid() != 2000 || args.length != 1) {
            throw new SecurityException("Requires user-authorized shell bootstrap");
        }
        int ownerUid = Integer.parseInt(args[0]);
        if (ownerUid < android.os.Process.FIRST_APPLICATION_UID) throw new SecurityException("Invalid owner");
        byte[] nonce = new byte[32];
        // readFully blocks until exactly 32 bytes arrive and throws EOFException on a shorter
        // input, so the helper never starts with a partial nonce.
        new DataInputStream(System.in).readFully(nonce);
        System.in.close();
        GameShellMain helper = new GameShellMain(ownerUid);
        // Runs restore on normal JVM shutdown, including the final System.exit. By then touched is
        // usually empty, so it does nothing.
        Runtime.getRuntime().addShutdownHook(new Thread(helper::restore));
        AtomicBoolean terminated = new AtomicBoolean();
        GameAudioLease lease = new GameAudioLease(SystemClock.uptimeMillis());
        // One-element arrays let the anonymous Binder and the poll loop share mutable values while
        // capturing only final locals.
        final float[] desired = {1.0f};
        // Long.MAX_VALUE means no shutdown deadline. Only a STOP whose restore fully succeeded
        // sets a real deadline.
        final long[] exactQueriesUntil = {Long.MAX_VALUE};
        helper.diagnostic("ready", "restored", null, 0);
        Binder control = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                // The check runs before any parcel data is read, so every caller except the owner
                // uid gets a SecurityException.
                if (getCallingUid() != ownerUid) throw new SecurityException("Only owner APK may control audio");
                if (code != FIRST_CALL_TRANSACTION) return false;
                data.enforceInterface(GameAudioLink.DESCRIPTOR);
                int command = data.readInt();
                if (command < GameAudioService.COMMAND_STOP
                        || command > GameAudioService.COMMAND_STATUS) {
                    throw new SecurityException("Only NORMAL/LOW/STOP/STATUS");
                }
                float gain = command == GameAudioService.COMMAND_LOW ? data.readFloat() : 1.0f;
                // A parcel with bytes left over is rejected. For example, NORMAL followed by a
                // float fails here instead of the float being ignored.
                if (data.dataAvail() != 0) throw new SecurityException("Unexpected command data");
                if (command == GameAudioService.COMMAND_LOW && !isAllowedGain(gain)) {
                    throw new SecurityException("Gain outside -30..-3 dB");
                }
                // Same monitor as the synchronized helper methods, the death recipient and the
                // poll loop, so lease state and the touched map change in one order.
                synchronized (helper) {
                    try {
                        long now = SystemClock.uptimeMillis();
                        // Expiry is handled before the command, so a late command sees the EXPIRED
                        // interruption instead of extending a lapsed low state.
                        if (lease.expired(now)) {
                            boolean lifetimeRestored = helper.restore();
                            lease.interrupt("EXPIRED", lifetimeRestored);
                            helper.diagnostic("timeout",
                                    lifetimeRestored ? "restored" : "uncertain",
                                    helper.restorationFailure, lease.idleMillis(now));
                        }
                        // A pending interruption from the lease replaces the reply of any NORMAL,
                        // STOP or LOW command. STATUS still reports the full lease status.
                        String interrupted = lease.consumeInterruption(command);
                        String status;
                        if (command == GameAudioService.COMMAND_STATUS) status = lease.status();
                        else if (interrupted != null) status = interrupted;
                        else if (command == GameAudioService.COMMAND_STOP) {
                            boolean restored = helper.restore();
                            status = restored ? "STOP restored" : "STOP uncertain";
                            lease.stopped(restored, now);
                            helper.diagnostic("stop", restored ? "restored" : "uncertain",
                                    helper.restorationFailure, lease.idleMillis(now));
                            // After a clean STOP the Binder stays published for TERMINAL_QUERY_MS
                            // (5 s), then the poll loop ends the process.
                            if (restored) exactQueriesUntil[0] = now + TERMINAL_QUERY_MS;
                        }
                        else if (command == GameAudioService.COMMAND_NORMAL) {
                            // Read before restore, so the diagnostic is written only when leaving
                            // the low state or when restore failed.
                            boolean wasLow = lease.shouldPoll();
                            boolean restored = helper.restore();
                            lease.restoredNormal(restored, now);
                            status = restored ? "NORMAL restored" : "NORMAL uncertain";
                            if (wasLow || !restored) helper.diagnostic("normal",
                                    restored ? "restored" : "uncertain",
                                    helper.restorationFailure, 0);
                        }
                        else {
                            boolean wasLow = lease.shouldPoll();
                            // Stored before updateLow, so the poll loop re-applies the new gain
                            // even if this call throws.
                            desired[0] = gain;
                            status = helper.updateLow(desired[0]).wire();
                            lease.appliedLow(now);
                            if (!wasLow) helper.diagnostic("low", "active", null, 0);
                        }
                        // Every successful reply carries three strings: status, the latest
                        // diagnostic, and the retained failure, which may be null.
                        reply.writeNoException();
                        reply.writeString(status);
                        reply.writeString(helper.diagnostic);
                        reply.writeString(helper.retainedFailure);
                        return true;
                    } catch (Exception e) {
                        // Any failure inside a command restores everything and interrupts the
                        // lease. The reply still reports no exception and has the same
                        // three-string shape, so the client reads the state from the status.
                        boolean restored = helper.restore();
                        lease.interrupt("INTERRUPTED", restored);
                        helper.diagnostic("command_failure",
                                restored ? "restored" : "uncertain", e,
                                lease.idleMillis(SystemClock.uptimeMillis()));
                        reply.writeNoException();
                        reply.writeString(lease.status());
                        reply.writeString(helper.diagnostic);
                        reply.writeString(helper.retainedFailure);
                        return true;
                    }
                }
            }
        };
        try {
            IBinder client = GameShellHandoff.publish(control, nonce);
            // The nonce is only needed for the handoff and is zeroed right after it. The finally
            // block clears it again on every exit path.
            Arrays.fill(nonce, (byte) 0);
            // When the owner client dies, players are restored and the poll loop is told to stop
            // on its next check.
            client.linkToDeath(() -> {
                synchronized (helper) {
                    boolean restored = helper.restore();
                    helper.diagnostic("client_death", restored ? "restored" : "uncertain",
                            helper.restorationFailure, lease.idleMillis(SystemClock.uptimeMillis()));
                    terminated.set(true);
                }
            }, 0);
            Log.i(TAG, "READY Binder shell pid=" + android.os.Process.myPid()
                    + " ownerUid=" + ownerUid);
            // Signal readiness, then close the standard streams.
            System.out.println("READY");
            System.out.flush();
            // Closes stdout and stderr after the single READY line, so the launching shell can
            // finish reading the output.
            System.out.close();
            System.err.close();
            while (!terminated.get()) {
                synchronized (helper) {
                    long pollNow = SystemClock.uptimeMillis();
                    // The STOP deadline is checked first, so expiry or polling never runs after a
                    // clean STOP window has elapsed.
                    if (pollNow >= exactQueriesUntil[0]) terminated.set(true);
                    else if (lease.expired(pollNow)) {
                        boolean restored = helper.restore();
                        lease.interrupt("EXPIRED", restored);
                        helper.diagnostic("timeout", restored ? "restored" : "uncertain",
                                helper.restorationFailure, lease.idleMillis(pollNow));
                    }
                    else if (!terminated.get() && lease.shouldPoll()) {
                        try {
                            helper.updateLow(desired[0]);
                        } catch (Exception e) {
                            Log.e(TAG, "Player polling failed", e);
                            boolean restored = helper.restore();
                            lease.interrupt("INTERRUPTED", restored);
                            helper.diagnostic("poll_failure", restored ? "restored" : "uncertain",
                                    e, lease.idleMillis(pollNow));
                        }
                    }
                }
                // Sleeps outside the monitor, so Binder transactions and the death recipient can
                // take the lock between polls.
                Thread.sleep(PLAYER_POLL_MS);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Helper interrupted", e);
        } finally {
            // Reached after loop exit or any Throwable, including a failed handoff. The final
            // restore here runs whether or not the lease ended cleanly.
            terminated.set(true);
            Arrays.fill(nonce, (byte) 0);
            helper.restore();
        }
        Thread.sleep(PLAYER_POLL_MS);
        // System.exit also triggers the shutdown hook, which calls restore once more.
        System.exit(0);
    }
}

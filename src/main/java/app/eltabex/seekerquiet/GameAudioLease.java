/*
 * Tracks the state of one reduced-gain lease: whether LOW is applied, when it was last refreshed,
 * whether the last restore went unconfirmed, whether a stop was confirmed, and a pending
 * interruption reason. All times come from the caller, so the class reads no clock itself.
 * interrupt records a forced return to normal, consumeInterruption reports it to the next ordinary
 * command, and status describes the current state.
 */
package app.eltabex.seekerquiet;

/** Pure TTL/interruption state. */
final class GameAudioLease {
    /**
     * A lease applied at 1000 ms expires at 23000 ms unless appliedLow refreshes it.
     */
    static final long TIMEOUT_MS = 22_000L;
    private long lastCall;
    private boolean low;
    private boolean uncertain;
    private boolean stopped;
    private String interruption;

    GameAudioLease(long initialTimeMillis) {
        lastCall = initialTimeMillis;
    }

    boolean expired(long now) {
        // Only a LOW lease can expire; a normal or stopped lease never does.
        return low && now - lastCall >= TIMEOUT_MS;
    }

    long idleMillis(long now) {
        return Math.max(0L, now - lastCall);
    }

    boolean shouldPoll() {
        return low && !uncertain && !stopped;
    }

    boolean isStopped() {
        return stopped;
    }

    boolean isUncertain() {
        return uncertain;
    }

    /**
     * A restored interruption stays pending until consumed; an unrestored one also marks the state
     * uncertain.
     */
    void interrupt(String reason, boolean restored) {
        low = false;
        uncertain = !restored;
        interruption = reason;
    }

    String consumeInterruption(int commandId) {
        // STOP and STATUS never report a pending interruption.
        if (commandId == GameAudioService.COMMAND_STOP
                || commandId == GameAudioService.COMMAND_STATUS) return null;
        // A stopped or uncertain state is reported on every call and never cleared here; only a
        // restored interruption is cleared after one report.
        if (stopped) return "STOP restored";
        if (uncertain) return (interruption == null ? "NORMAL" : interruption) + " uncertain";
        if (interruption == null) return null;
        String status = interruption + " restored";
        interruption = null;
        return status;
    }

    void appliedLow(long now) {
        low = true;
        lastCall = now;
    }

    void restoredNormal(boolean confirmed, long now) {
        low = false;
        uncertain = !confirmed;
        lastCall = now;
    }

    /**
     * An unconfirmed stop leaves stopped false and uncertain true, and keeps any pending
     * interruption.
     */
    void stopped(boolean confirmed, long now) {
        restoredNormal(confirmed, now);
        stopped = confirmed;
        if (confirmed) interruption = null;
    }

    String status() {
        // A confirmed stop takes precedence, then a pending interruption, then uncertain, LOW and
        // normal.
        if (stopped) return "STOP restored";
        if (interruption != null) return interruption + (uncertain ? " uncertain" : " restored");
        return uncertain ? "NORMAL uncertain" : low ? "LOW active" : "NORMAL restored";
    }
}

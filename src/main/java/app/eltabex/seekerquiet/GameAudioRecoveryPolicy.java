/*
 * Maps three outcome flags to a presentation; needing recovery always wins, so helperDied and
 * normalConfirmed both true still give RECOVERY_REQUIRED when recoveryNeeded is set.
 */
package app.eltabex.seekerquiet;

/** Keeps expected Android access changes distinct from unknown failures. */
final class GameAudioRecoveryPolicy {
    enum Presentation { ACCESS_LOST, RECOVERY_REQUIRED, SESSION_FAILURE }

    private GameAudioRecoveryPolicy() {}

    static Presentation classify(boolean helperDied, boolean normalConfirmed,
            boolean recoveryNeeded) {
        if (recoveryNeeded) return Presentation.RECOVERY_REQUIRED;
        // A helper death counts as lost access only after normal audio was confirmed; anything
        // else is a session failure.
        if (helperDied && normalConfirmed) return Presentation.ACCESS_LOST;
        return Presentation.SESSION_FAILURE;
    }
}

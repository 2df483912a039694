/*
 * Checks the rules behind the advanced audio mode under Robolectric: when an audio lease expires
 * and how it reports interruptions, which debugging settings count as ready, which apps and gains
 * the shell helper may touch, how recovery outcomes rank, what the diagnostics log keeps, and how
 * setup state and the recovery marker behave over time and across generations. Most tests call
 * static methods with literal inputs. The diagnostics and setup tests write through the shared
 * application context, so their assertions depend on the order of calls within each test.
 */
package app.eltabex.seekerquiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.RemoteException;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules under the advanced mode jobs. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    /**
     * The Robolectric application, through which the diagnostics and setup-state calls write and
     * read back.
     */
    private final Context context = Host.app();

    @Test
    public void leaseExpiresOnlyWhileLowAndReportsInterruptions() {
        GameAudioLease lease = new GameAudioLease(0);
        // The lease has not gone low yet, so even a distant time does not count as expired.
        assertFalse(lease.expired(100_000));
        lease.appliedLow(1_000);
        // After going low at 1_000 the lease expires at 23_000 and is still live at 22_999, so it
        // lasts 22_000 ms from the low point.
        assertFalse(lease.expired(22_999));
        assertTrue(lease.expired(23_000));
        assertTrue(lease.shouldPoll());

        // A restored interruption is handed out once: a read with 3 gets nothing, the read with 2
        // returns it, a repeat read with 2 returns null, and the status then reads NORMAL.
        lease.interrupt("EXPIRED", true);
        assertNull(lease.consumeInterruption(3));
        assertEquals("EXPIRED restored", lease.consumeInterruption(2));
        assertNull(lease.consumeInterruption(2));
        assertEquals("NORMAL restored", lease.status());

        // When the restore is uncertain, polling stops and every read returns the same message
        // instead of consuming it.
        lease.interrupt("INTERRUPTED", false);
        assertFalse(lease.shouldPoll());
        assertEquals("INTERRUPTED uncertain", lease.consumeInterruption(1));
        assertEquals("INTERRUPTED uncertain", lease.consumeInterruption(1));

        // Stopping with a restore marks the lease stopped and reports STOP both as an interruption
        // and as the lasting status.
        lease.stopped(true, 30_000);
        assertTrue(lease.isStopped());
        assertEquals("STOP restored", lease.consumeInterruption(2));
        assertEquals("STOP restored", lease.status());
    }

    @Test
    public void debuggingPolicyNeedsOneModeAndNoUsbFunctions() {
        // Only the numeric form parses; a word such as true yields null.
        assertEquals(Integer.valueOf(1), GameDebuggingPolicy.parseEnabledSetting("1"));
        assertNull(GameDebuggingPolicy.parseEnabledSetting("true"));
        // A null or out-of-range first value fails the check rather than being read as off.
        assertEquals(GameDebuggingPolicy.Result.DEBUGGING_CHECK_FAILED, GameDebuggingPolicy.check(null, 1, 0L));
        assertEquals(GameDebuggingPolicy.Result.DEBUGGING_CHECK_FAILED, GameDebuggingPolicy.check(2, 1, 0L));
        assertEquals(GameDebuggingPolicy.Result.DEBUGGING_REQUIRED, GameDebuggingPolicy.check(0, 0, 0L));
        // With the first flag on, the third value decides: null fails, a nonzero value such as 4
        // requires reconfiguration, and 0 is ready.
        assertEquals(GameDebuggingPolicy.Result.USB_CONFIGURATION_CHECK_FAILED, GameDebuggingPolicy.check(1, 0, null));
        assertEquals(GameDebuggingPolicy.Result.USB_CONFIGURATION_REQUIRED, GameDebuggingPolicy.check(1, 0, 4L));
        assertEquals(GameDebuggingPolicy.Result.READY, GameDebuggingPolicy.check(1, 0, 0L));
        // With the second flag on, the USB value is not needed, so null still gives READY.
        assertEquals(GameDebuggingPolicy.Result.READY, GameDebuggingPolicy.check(0, 1, null));
    }

    @Test
    public void helperTouchesOnlyOtherAppsMediaWithinTheGainRange() {
        // Android builds a uid as user × 100000 + app id, so 1_010_456 is another app of the same
        // user and is eligible; the helper's own uid, 1_001_000 (app id 1000, below the
        // application range) and 1_110_456 (user 11) are not.
        assertTrue(GameShellMain.isEligibleUid(1_010_123, 1_010_456));
        assertFalse(GameShellMain.isEligibleUid(1_010_123, 1_010_123));
        assertFalse(GameShellMain.isEligibleUid(1_010_123, 1_001_000));
        assertFalse(GameShellMain.isEligibleUid(1_010_123, 1_110_456));
        // Gains are amplitude ratios: 0.1 is −20 dB and 10^−1.5 is −30 dB, both allowed; 1 (0 dB),
        // 0.01 (−40 dB) and NaN are rejected.
        assertTrue(GameShellMain.isAllowedGain(0.1f));
        assertTrue(GameShellMain.isAllowedGain((float) Math.pow(10, -1.5)));
        assertFalse(GameShellMain.isAllowedGain(1f));
        assertFalse(GameShellMain.isAllowedGain(0.01f));
        assertFalse(GameShellMain.isAllowedGain(Float.NaN));
        // Alarms and calls count as critical, media does not, and game usage counts as media.
        assertTrue(GameShellMain.isCriticalUsage(AudioAttributes.USAGE_ALARM));
        assertTrue(GameShellMain.isCriticalUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION));
        assertFalse(GameShellMain.isCriticalUsage(AudioAttributes.USAGE_MEDIA));
        assertTrue(GameShellMain.isMediaUsage(AudioAttributes.USAGE_GAME));
    }

    @Test
    public void recoveryOutranksAccessLossWhichNeedsConfirmedNormal() {
        // The third flag outranks the other two; ACCESS_LOST needs the first two set and the third
        // clear, and if either of the first two is clear the result is SESSION_FAILURE.
        assertEquals(GameAudioRecoveryPolicy.Presentation.RECOVERY_REQUIRED,
                GameAudioRecoveryPolicy.classify(true, true, true));
        assertEquals(GameAudioRecoveryPolicy.Presentation.ACCESS_LOST,
                GameAudioRecoveryPolicy.classify(true, true, false));
        assertEquals(GameAudioRecoveryPolicy.Presentation.SESSION_FAILURE,
                GameAudioRecoveryPolicy.classify(true, false, false));
        assertEquals(GameAudioRecoveryPolicy.Presentation.SESSION_FAILURE,
                GameAudioRecoveryPolicy.classify(false, true, false));
    }

    @Test
    public void diagnosticsKeepClassNamesKnownHelperLinesAndARollingWindow() {
        assertEquals("none", GameAudioDiagnostics.errorKind(null));
        // Errors are named by simple class names down the cause chain, joined by >, and messages
        // such as secret are left out.
        assertEquals("IOException>Exception>RemoteException", GameAudioDiagnostics.errorKind(
                new IOException(new RuntimeException(new RemoteException("secret")))));
        // The chain stops after three names, so the fourth-level IOException does not appear.
        assertEquals("IllegalStateException>Exception>Exception", GameAudioDiagnostics.errorKind(
                new IllegalStateException(new Exception(new Exception(new IOException())))));

        String line = "seq=3 cause=timeout result=restored error=none restore_error=none"
                + " uptime_ms=5 elapsed_ms=6 idle_ms=7 daemon_group_pid=12";
        // A helper line that carries free text is dropped from the log.
        GameAudioDiagnostics.helper(context, "seq=1 cause=low result=active text from the helper");
        GameAudioDiagnostics.helper(context, line);
        GameAudioDiagnostics.helper(context, line);
        String read = GameAudioDiagnostics.read(context);
        assertFalse(read.contains("text from the helper"));
        String[] parts = read.split("Recent events:\n");
        // Splitting on the line gives two pieces, so the line appears exactly once in the history
        // although it was written twice.
        assertEquals(2, parts[1].split(Pattern.quote("helper " + line), -1).length);
        // A timeout is an incident, retained beside the rolling history.
        assertTrue(parts[0].contains("helper " + line));

        // Sixty more events overflow the history, which is left with 48 lines and no longer holds
        // the helper line.
        for (int i = 0; i < 60; i++) {
            GameAudioDiagnostics.record(context, GameAudioDiagnostics.Event.SERVICE_START, null);
        }
        String history = GameAudioDiagnostics.read(context).split("Recent events:\n")[1];
        assertEquals(48, history.split("\n").length);
        assertFalse(history.contains("helper " + line));
    }

    @Test
    public void staleBusySetupReadsAsInterrupted() {
        // A busy step reads as busy at once; after 20 seconds on the Robolectric clock with no new
        // write, the same record reads as not busy and shows the interrupted message.
        GameSetupState.write(context, "pairing", "Pairing…");
        assertTrue(GameSetupState.read(context).busy);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        GameSetupState.Snapshot drifted = GameSetupState.read(context);
        assertFalse(drifted.busy);
        assertEquals(context.getString(R.string.game_backend_setup_interrupted), drifted.message);
        // Writing a cancelled step clears busy directly.
        GameSetupState.write(context, "cancelled", "");
        assertFalse(GameSetupState.read(context).busy);
    }

    @Test
    public void recoveryMarkerOwnedByAnotherGenerationStays() throws Exception {
        byte[] first = new byte[32];
        byte[] second = new byte[32];
        Arrays.fill(second, (byte) 1);
        // Setting the marker before any generation has begun fails with IOException.
        assertThrows(IOException.class, () -> GameSetupState.recovery(context, true));
        GameSetupState.beginGeneration(context, first);
        // Setting it twice under the same generation is accepted.
        GameSetupState.recovery(context, true);
        GameSetupState.recovery(context, true);
        assertTrue(GameSetupState.hasRecovery(context));
        // Under another generation both setting and clearing fail and the marker stays; only the
        // generation that set it can clear it.
        GameSetupState.beginGeneration(context, second);
        assertThrows(IOException.class, () -> GameSetupState.recovery(context, true));
        assertThrows(IOException.class, () -> GameSetupState.recovery(context, false));
        assertTrue(GameSetupState.hasRecovery(context));
        GameSetupState.beginGeneration(context, first);
        GameSetupState.recovery(context, false);
        assertFalse(GameSetupState.hasRecovery(context));
    }
}

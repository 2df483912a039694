/*
 * Robolectric tests of the advanced mode. They cover the screen's consent, pairing, cancel and
 * stop flow, a full session attached through GameHandoffProvider and ended from the screen, and
 * the provider's refusals. Helper is a local Binder that answers the session's commands in place
 * of the shell helper process, and setupAwaitingHandoff writes the consent, nonce, key file and
 * phase that the provider checks. ShadowBinder sets the uid that the provider sees as caller, and
 * resetCaller puts it back after each test. The steps run services through Host and wait on
 * conditions with Host.await.
 */
package app.eltabex.seekerquiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.TextView;


import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class GameModeTest {
    private final Host host = new Host();
    private final Context context = Host.app();

    /** Stands for the shell helper's process: answers as GameShellMain's replies do. */
    private static final class Helper extends Binder {
        /**
         * Written in onTransact and read through isBinderAlive; being volatile, each read sees the
         * latest write.
         */
        volatile boolean alive = true;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws unless the caller wrote GameAudioLink.DESCRIPTOR as the interface token.
            data.enforceInterface(GameAudioLink.DESCRIPTOR);
            int command = data.readInt();
            // Stop and normal replies read nothing more. Any other command carries a float gain
            // that is echoed back, so a gain of 0.5 yields "uid=2000 pid=4242 players=2 gain=0.5
            // bypass=0".
            String status = command == GameAudioService.COMMAND_STOP ? "STOP restored"
                    : command == GameAudioService.COMMAND_NORMAL ? "NORMAL restored"
                    : "uid=2000 pid=4242 players=2 gain=" + data.readFloat() + " bypass=0";
            // The no-exception header comes before the status string, the layout that a reader
            // calling readException expects.
            reply.writeNoException();
            reply.writeString(status);
            // The helper exits once its restored STOP has been read.
            if (command == GameAudioService.COMMAND_STOP) alive = false;
            return true;
        }

        @Override
        public boolean isBinderAlive() {
            // After STOP this turns false, so liveness checks see the helper go away.
            return alive;
        }
    }

    @After
    public void resetCaller() {
        // The calling uid is static shadow state, so it is reset to this process's uid before the
        // next test.
        ShadowBinder.setCallingUid(android.os.Process.myUid());
    }

    /**
     * Reads the status text that render builds.
     */
    private String status(GameModeActivity screen) {
        return ((TextView) screen.findViewById(R.id.game_status)).getText().toString();
    }

    /**
     * Text of a posted notification looked up by id in the shadowed NotificationManager.
     */
    private String notificationText(int id) {
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(id);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void consentPairInvalidCodeCancelAndStop() throws Exception {
        Host.grantNotifications();
        GameModeActivity screen = Robolectric.buildActivity(GameModeActivity.class).setup().get();
        TextView error = screen.findViewById(R.id.game_error);
        // Before consent, pairing is refused, and the refusal text shows in the error line.
        screen.findViewById(R.id.game_pair).performClick();
        assertEquals(screen.getString(R.string.advanced_consent_required), error.getText().toString());

        MaterialSwitch consent = screen.findViewById(R.id.game_consent);
        // performClick toggles the switch, and its listener records consent.
        consent.performClick();
        assertTrue(GameModeController.hasConsent(context));
        screen.findViewById(R.id.game_pair).performClick();
        // After the bootstrap service has run, notification 142 carries the pairing instructions.
        host.deliver(GameBootstrapService.class);
        assertEquals(screen.getString(R.string.game_backend_setup_pair_instructions), notificationText(142));

        // Wireless debugging announces its pairing service on loopback.
        ShadowNsdManager nsd = Shadow.extract(context.getSystemService(NsdManager.class));
        NsdServiceInfo pairing = new NsdServiceInfo();
        pairing.setServiceName("adb-pairing");
        pairing.setServiceType("_adb-tls-pairing._tcp");
        // The discovery listener for the pairing type is fed a found service, then its resolve
        // listener is fed the result on loopback port 37123.
        nsd.getDiscoveryListeners("_adb-tls-pairing._tcp").get(0).onServiceFound(pairing);
        pairing.setHost(InetAddress.getLoopbackAddress());
        pairing.setPort(37_123);
        nsd.getResolveListeners(pairing).get(0).onServiceResolved(pairing);
        // Host.idle lets queued work run before the notification is read.
        Host.idle();
        Notification setup = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(142);
        // The second action of notification 142 is the code entry.
        assertEquals(screen.getString(R.string.game_backend_enter_code), setup.actions[1].title.toString());

        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(GameBootstrapService.EXTRA_PAIRING_CODE, "12ab");
        // Builds the intent that a notification's inline reply would deliver, holding the code
        // under EXTRA_PAIRING_CODE.
        RemoteInput.addResultsToIntent(new RemoteInput[]{
                new RemoteInput.Builder(GameBootstrapService.EXTRA_PAIRING_CODE).build()}, typed, results);
        new GamePairingReceiver().onReceive(context, typed);
        host.deliver(GameBootstrapService.class);
        // The code 12ab ends in the invalid-code status, which render shows on the screen.
        assertTrue(status(screen).contains(screen.getString(R.string.game_backend_setup_code_invalid)));

        // Cancelling during setup ends in phase cancelled, which is shown on the screen.
        screen.findViewById(R.id.game_cancel).performClick();
        host.deliver(GameBootstrapService.class);
        assertTrue(status(screen).contains(screen.getString(R.string.game_backend_setup_cancelled)));
        assertEquals("cancelled", GameSetupState.read(context).phase);
        // Setup runs in a process of its own, which its end kills.
        assertEquals(context.getPackageName() + ":setup", context.getPackageManager().getServiceInfo(
                new ComponentName(context, GameBootstrapService.class), 0).processName);

        // Stop withdraws consent, and run's redraw turns the switch off.
        screen.findViewById(R.id.game_stop).performClick();
        assertFalse(GameModeController.hasConsent(context));
        assertFalse(consent.isChecked());
    }

    /** Lays the state that GameBootstrapService leaves before the helper calls back. */
    private byte[] setupAwaitingHandoff() throws Exception {
        // A fixed 32-byte nonce with every byte 7; it is passed to beginGeneration and written to
        // handoff.key.
        byte[] nonce = new byte[32];
        Arrays.fill(nonce, (byte) 7);
        GameModeController.setConsent(context, true);
        GameSetupState.beginGeneration(context, nonce);
        try (FileOutputStream key = new FileOutputStream(
                new File(GameModeController.dataDir(context), "handoff.key"))) {
            key.write(nonce);
        }
        // Phase connecting is the state in which the provider accepts an attach below.
        GameSetupState.write(context, "connecting", "");
        return nonce;
    }

    private Bundle handoff(Binder helper, byte[] nonce) {
        Bundle extras = new Bundle();
        extras.putBinder("helper", helper);
        // A copy goes into the bundle, so the test's array is not shared with the provider.
        extras.putByteArray("nonce", nonce.clone());
        return extras;
    }

    @Test
    public void advancedSessionLowersThroughTheHelperAndStops() throws Exception {
        Host.grantNotifications();
        byte[] nonce = setupAwaitingHandoff();
        // The provider accepts attach from uid 2000, the uid that Helper's replies report.
        ShadowBinder.setCallingUid(2000);
        GameHandoffProvider provider = Robolectric.setupContentProvider(GameHandoffProvider.class);
        Bundle answer = provider.call("attach", null, handoff(new Helper(), nonce));
        // The provider answers with GameAudioLink.lifetime as the client binder, and from then on
        // the link is alive.
        assertEquals(GameAudioLink.lifetime, answer.getBinder("client"));
        assertTrue(GameAudioLink.isAlive());

        // As GameBootstrapService does once the handoff has arrived.
        GameSetupState.write(context, "ready", context.getString(R.string.game_backend_setup_ready));
        context.startForegroundService(new Intent(context, GameAudioService.class)
                .setAction(GameAudioService.ACTION_NORMAL));
        host.deliver(GameAudioService.class);
        Host.await(() -> GameAudioService.connected);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main switch lowers other apps through the advanced session once it is connected.
        main.findViewById(R.id.quiet_switch).performClick();
        host.deliver(GameAudioService.class);
        TextView advanced = main.findViewById(R.id.advanced_state);
        Host.await(() -> main.getString(R.string.advanced_state_active).contentEquals(advanced.getText()));
        assertEquals(context.getString(R.string.game_backend_low_active, 18), GameAudioService.status);
        // Two players matches players=2 in Helper's reply.
        assertEquals(2, GameAudioService.players);

        GameModeActivity screen = Robolectric.buildActivity(GameModeActivity.class).setup().get();
        // The recovery marker is present while the session runs, yet the screen leaves the
        // recovery line out, as render's check on active requires.
        assertTrue(GameSetupState.hasRecovery(context));
        assertFalse(status(screen).contains(context.getString(R.string.game_ui_recovery)));
        screen.findViewById(R.id.game_stop).performClick();
        host.deliver(GameAudioService.class);
        // The session has wound down once no instance is left ending it.
        Host.await(() -> !GameAudioService.isEnding());
        // After stop the session is inactive, reports ended, and quiet mode is stored as off.
        assertFalse(GameAudioService.active);
        assertEquals(context.getString(R.string.game_backend_session_ended), GameAudioService.status);
        assertFalse(QuietModePreferences.isActive(context));

        screen.findViewById(R.id.game_diagnostics).performClick();
        // The diagnostics dialog is the latest dialog, and its message view holds the log read on
        // click.
        String diagnostics = ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString();
        // The log is passed as the assertion message, so a failure prints it in full.
        assertTrue(diagnostics, diagnostics.contains("app HELPER_ATTACHED")
                && diagnostics.contains("app SERVICE_START") && diagnostics.contains("app SERVICE_END"));
    }

    @Test
    public void handoffRefusesOtherCallersIdleSetupAndWrongNonce() throws Exception {
        GameHandoffProvider provider = Robolectric.setupContentProvider(GameHandoffProvider.class);
        byte[] nonce = setupAwaitingHandoff();
        // Each refusal changes one condition: a foreign uid with the right nonce, then the right
        // uid with a flipped nonce, then both right with the phase idle.
        ShadowBinder.setCallingUid(10_123);
        assertThrows(SecurityException.class, () -> provider.call("attach", null, handoff(new Helper(), nonce)));
        ShadowBinder.setCallingUid(2000);
        byte[] wrong = nonce.clone();
        // Flips the low bit of the first byte, so 7 becomes 6.
        wrong[0] ^= 1;
        assertThrows(SecurityException.class, () -> provider.call("attach", null, handoff(new Helper(), wrong)));
        GameSetupState.write(context, "idle", "");
        assertThrows(SecurityException.class, () -> provider.call("attach", null, handoff(new Helper(), nonce)));
        // None of the three attaches left a live link.
        assertFalse(GameAudioLink.isAlive());
    }
}

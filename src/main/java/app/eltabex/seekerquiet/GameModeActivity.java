/*
 * Shows and drives the advanced mode: the consent switch and the pair, start, cancel and stop
 * buttons hand their work to GameModeController through run, which shows any refusal in the error
 * line and then redraws. render rebuilds the screen from GameSetupState,
 * GameModeController.hasConsent and the static fields of GameAudioService on each call, so no
 * screen state is kept between draws. A receiver registered from onStart to onStop redraws on each
 * STATE_CHANGED broadcast, and onStart also redraws once to catch changes made while it was
 * unregistered.
 */
package app.eltabex.seekerquiet;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Advanced mode screen: consent, pairing and start of the shell helper, cancel and stop, and the
 * setup and session state drawn from GameSetupState and GameAudioService.
 */
public final class GameModeActivity extends ComponentActivity {
    private MaterialSwitch consent;
    private View progress;
    private TextView status;
    private TextView error;
    private MaterialButton cancel;

    /** True while render sets the consent switch, so its listener skips that change. */
    private boolean rendering;

    /**
     * The intent's contents are ignored; each broadcast just triggers a full redraw from stored
     * state.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            render();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_mode);
        consent = findViewById(R.id.game_consent);
        progress = findViewById(R.id.game_progress);
        status = findViewById(R.id.game_status);
        error = findViewById(R.id.game_error);
        cancel = findViewById(R.id.game_cancel);
        // setChecked in render calls this listener synchronously, and the rendering flag turns
        // that call into a no-op, so a redraw never grants or withdraws consent.
        consent.setOnCheckedChangeListener((button, checked) -> {
            if (rendering) return;
            // Turning consent off withdraws it the way Stop does, ending any setup or session.
            run(() -> {
                if (checked) GameModeController.setConsent(this, true);
                else GameModeController.requestStop(this);
            });
        });
        // Pair passes true and Start passes false to the same beginSetup call.
        findViewById(R.id.game_pair).setOnClickListener(view ->
                run(() -> GameModeController.beginSetup(this, true)));
        findViewById(R.id.game_start).setOnClickListener(view ->
                run(() -> GameModeController.beginSetup(this, false)));
        cancel.setOnClickListener(view -> run(() -> {
            // Setup state is reread at click time rather than taken from the last draw; if setup
            // has finished since then, the click only redraws.
            if (GameSetupState.read(this).busy) GameModeController.cancelSetup(this);
        }));
        findViewById(R.id.game_stop).setOnClickListener(view ->
                run(() -> GameModeController.requestStop(this)));
        // Diagnostics are read when the button is pressed, so the dialog shows the log as of that
        // moment and is not refreshed while open.
        findViewById(R.id.game_diagnostics).setOnClickListener(view ->
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.game_ui_diagnostics)
                        .setMessage(GameAudioDiagnostics.read(this))
                        .setPositiveButton(android.R.string.ok, null)
                        .show());
    }

    @Override
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    protected void onStart() {
        super.onStart();
        // With RECEIVER_NOT_EXPORTED on Android 13 and later, other apps cannot deliver this
        // broadcast; older versions use the two-argument form that the lint suppression covers.
        IntentFilter filter = new IntentFilter("app.eltabex.seekerquiet.STATE_CHANGED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, filter);
        }
        // State may have changed while the receiver was unregistered, so the screen is drawn once
        // now instead of waiting for the next broadcast.
        render();
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws, so the two must stay in these matching lifecycle calls.
        unregisterReceiver(stateReceiver);
        super.onStop();
    }

    /** The controller refuses with IllegalStateException and a message meant for the user. */
    private void run(Runnable action) {
        // Only IllegalStateException is caught, and anything else propagates out of the click. A
        // successful action hides a stale error, and the screen is redrawn in both cases.
        try {
            action.run();
            error.setVisibility(View.GONE);
        } catch (IllegalStateException refused) {
            error.setText(refused.getMessage());
            error.setVisibility(View.VISIBLE);
        }
        render();
    }

    private void render() {
        // Read once, so every setup field drawn below comes from the same snapshot.
        GameSetupState.Snapshot setup = GameSetupState.read(this);
        rendering = true;
        consent.setChecked(GameModeController.hasConsent(this));
        rendering = false;
        progress.setVisibility(setup.busy ? View.VISIBLE : View.GONE);
        cancel.setEnabled(setup.busy);
        // An empty setup message falls back to the idle text, so the first line always has
        // content.
        StringBuilder text = new StringBuilder(getString(R.string.game_ui_setup_status,
                setup.message.isEmpty() ? getString(R.string.game_ui_setup_idle) : setup.message));
        text.append('\n').append(getString(R.string.game_ui_session_status, GameAudioService.status));
        // Connection, confirmed lowering and player count are added only while a session is
        // active.
        if (GameAudioService.active) {
            text.append('\n').append(getString(R.string.game_ui_session_details,
                    getString(GameAudioService.connected ? R.string.game_ui_yes : R.string.game_ui_no),
                    getString(GameAudioService.confirmedLow ? R.string.game_ui_yes : R.string.game_ui_no),
                    GameAudioService.players));
        }
        if (GameAudioService.isEnding()) {
            text.append('\n').append(getString(R.string.game_ui_session_ending));
        }
        // The session keeps the recovery marker while other apps are lowered, so it only means a
        // pending restore when no session runs, as on the main screen.
        if (GameSetupState.hasRecovery(this) && !GameAudioService.active) {
            text.append('\n').append(getString(R.string.game_ui_recovery));
        }
        status.setText(text);
    }
}

/*
 * Receives the notification's inline reply, pulls out the typed pairing code and forwards it to
 * GameBootstrapService as ACTION_CODE. The service checks the code's format.
 */
package app.eltabex.seekerquiet;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class GamePairingReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Bundle result = RemoteInput.getResultsFromIntent(intent);
        // Broadcasts without RemoteInput results, or without a code, are ignored.
        if (result == null) return;
        CharSequence code = result.getCharSequence(GameBootstrapService.EXTRA_PAIRING_CODE);
        if (code != null) {
            context.startForegroundService(new Intent(context, GameBootstrapService.class)
                    .setAction(GameBootstrapService.ACTION_CODE)
                    .putExtra(GameBootstrapService.EXTRA_PAIRING_CODE, code.toString()));
        }
    }
}

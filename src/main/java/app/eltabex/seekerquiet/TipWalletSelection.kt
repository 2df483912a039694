/*
 * Wraps Mobile Wallet Adapter local-association intents in a system chooser so the user picks a
 * wallet; other intents pass through unchanged.
 */
package app.eltabex.seekerquiet

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

internal object TipWalletSelection {
    @JvmStatic
    fun isAssociation(action: String?, scheme: String?, path: String?) =
        action == Intent.ACTION_VIEW && scheme == "solana-wallet" && path == "/v1/associate/local"

    @JvmStatic
    fun withChooser(context: Context, intent: Intent): Intent {
        if (!isAssociation(intent.action, intent.data?.scheme, intent.data?.path)) return intent
        val candidates = context.packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        // Throwing here gives the caller the same exception type that startActivity raises when no
        // wallet app matches.
        if (candidates.isEmpty()) throw ActivityNotFoundException("No compatible Mobile Wallet Adapter wallet")
        return Intent.createChooser(intent, context.getString(R.string.tip_choose_wallet))
    }
}

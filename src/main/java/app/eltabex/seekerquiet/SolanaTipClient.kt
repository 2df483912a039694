/*
 * Sends one Solana tip through a mobile wallet. sendTip checks the token and amount, then, in the
 * activity's lifecycle scope, opens a wallet session, builds the transaction, asks the wallet to
 * sign and send it, and waits for chain confirmation. A stored attempt record tracks progress, so
 * a tip whose outcome is unknown blocks new tips until acknowledgePendingTip clears it. The
 * inFlight flag blocks overlapping calls, and each outcome goes to the Callback, followed by
 * onFinished.
 */
package app.eltabex.seekerquiet

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.funkatronics.encoders.Base58
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionParams
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import com.solana.mobilewalletadapter.clientlib.protocol.JsonRpc20Client
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class SolanaTipClient(private val activity: ComponentActivity) {
    interface Callback {
        fun onPreparing()
        fun onAwaitingSignature(recipientAtaCreated: Boolean)
        fun onSuccess(signature: String, confirmed: Boolean)
        fun onCancelled()
        fun onUncertain()
        fun onFailure(message: String)
        fun onFinished()
    }

    private val sender = ActivityResultSender(activity)
    private val rpc = MainnetRpcClient()
    private val attempts = TipAttemptStore(activity)
    /**
     * Set just before the coroutine launches and reset in its finally block. While it is set,
     * sendTip ignores calls and acknowledgePendingTip refuses to clear the record.
     */
    private var inFlight = false

    private fun newWalletAdapter() = MobileWalletAdapter(ConnectionIdentity(
        Uri.parse("https://tips.example"),
        Uri.parse("/assets/seeker-quiet-icon.png"),
        "Seeker Quiet")).apply { setBlockchain(Solana.Mainnet) }

    fun isInFlight(): Boolean = inFlight
    /**
     * A tip counts as pending once the wallet was asked to sign or a signature was stored, since
     * either means the payment may have reached the chain.
     */
    fun hasPendingTip(): Boolean = try {
        attempts.read()?.let { it.awaitingWallet || it.signature != null } == true
    } catch (_: IllegalStateException) {
        true // unreadable storage counts as a pending tip
    }
    /**
     * Returns null both when there is no record and when reading the record fails.
     */
    fun pendingSignature(): String? = runCatching { attempts.read()?.signature }.getOrNull()
    /**
     * Returns false while a tip is running or if clearing the record throws.
     */
    fun acknowledgePendingTip(): Boolean = !inFlight && runCatching { attempts.clear() }.isSuccess

    fun sendTip(symbol: String, amount: String, callback: Callback) {
        if (inFlight) return
        // A pending or unreadable record is reported as uncertain rather than risking a second
        // payment.
        if (hasPendingTip()) {
            callback.onUncertain()
            callback.onFinished()
            return
        }
        val token = try { TipConfig.requireToken(symbol) } catch (_: IllegalArgumentException) {
            callback.onFailure("Unsupported token."); callback.onFinished(); return
        }
        TipConfig.validateAmount(token, amount)?.let {
            callback.onFailure(it); callback.onFinished(); return
        }
        // Set before launch, so a call made before the coroutine starts is still rejected.
        inFlight = true
        callback.onPreparing()
        activity.lifecycleScope.launch {
            var awaitingConfirmation = false
            try {
                attempts.begin(symbol, amount)
                when (val result = newWalletAdapter().transact(sender) {
                    val account = it.accounts.firstOrNull()
                        ?: throw TipException("The wallet did not provide an account.")
                    val tip = TipTransactionBuilder.prepare(account.publicKey, token, amount, rpc)
                    activity.runOnUiThread { callback.onAwaitingSignature(tip.recipientAtaCreated) }
                    // From here on, the wallet may sign and submit, so later failures are reported
                    // as uncertain and the record is kept.
                    attempts.markAwaitingWallet()
                    awaitingConfirmation = true
                    signAndSendTransactions(arrayOf(tip.transaction),
                        TransactionParams(null, "confirmed", false, 3, true)).signatures
                        .firstOrNull() ?: throw TipException("The wallet returned no transaction signature.")
                }) {
                    is TransactionResult.Success -> {
                        // The wallet returns raw signature bytes, and Base58 turns them into the
                        // text form that is stored and passed to awaitConfirmation.
                        val signature = Base58.encodeToString(result.payload)
                        attempts.markSubmitted(signature)
                        val confirmed = TipConfirmation.check { rpc.awaitConfirmation(signature) }
                        // If confirmation is not reached, the stored signature keeps hasPendingTip
                        // true and is still available from pendingSignature.
                        if (confirmed) attempts.clear()
                        callback.onSuccess(signature, confirmed)
                    }
                    is TransactionResult.NoWalletFound -> {
                        attempts.clear()
                        callback.onFailure(activity.getString(R.string.tip_no_wallet))
                    }
                    is TransactionResult.Failure ->
                        if (wasExplicitlyDeclined(result.e)) {
                            attempts.clear()
                            callback.onCancelled()
                        } else if (awaitingConfirmation) callback.onUncertain()
                        else {
                            attempts.clear()
                            callback.onFailure(cleanMessage(result.message))
                        }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: TipOnChainException) {
                // runCatching stops a storage error from skipping the failure callback.
                runCatching { attempts.clear() }
                callback.onFailure(activity.getString(R.string.tip_chain_failed))
            } catch (e: TipException) {
                if (awaitingConfirmation) callback.onUncertain()
                else callback.onFailure(cleanMessage(e.message))
            } catch (_: Exception) {
                // hasPendingTip also treats unreadable storage as pending, so a storage fault here
                // is reported as uncertain.
                if (awaitingConfirmation || hasPendingTip()) callback.onUncertain()
                else callback.onFailure(activity.getString(R.string.tip_failed_before_send))
            } finally {
                inFlight = false
                // inFlight is reset in every case, but onFinished is skipped once the activity is
                // destroyed.
                if (!activity.isDestroyed) callback.onFinished()
            }
        }
    }

    // Looks through the cause chain for a wallet RPC error with code -3 or -1.
    private fun wasExplicitlyDeclined(error: Exception): Boolean {
        // The sequence walks from error through each cause until null, and only the first remote
        // RPC error found is checked.
        val rpcError = generateSequence<Throwable>(error) { it.cause }
            .filterIsInstance<JsonRpc20Client.JsonRpc20RemoteException>().firstOrNull()
        return rpcError?.code == -3 || rpcError?.code == -1
    }

    private fun cleanMessage(message: String?): String {
        val clean = message?.trim().orEmpty()
        // For example, a blank message or one of 200 characters becomes the generic before-send
        // text, while " Timeout " becomes "Timeout".
        return if (clean.isBlank() || clean.length > 140) activity.getString(R.string.tip_failed_before_send) else clean
    }
}

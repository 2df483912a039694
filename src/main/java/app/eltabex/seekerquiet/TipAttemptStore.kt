/*
 * Persists at most one tip attempt in a private preferences file, so an unfinished tip survives
 * restarts. A caller begins an attempt, may mark it as awaiting the wallet, then records its
 * signature, and clears it when done. begin refuses to replace an attempt that is awaiting the
 * wallet or already has a signature. Every access locks on the preferences object. Every write
 * replaces all keys and throws if commit returns false.
 */
package app.eltabex.seekerquiet

import android.content.Context
import android.content.SharedPreferences

internal class TipAttemptStore(private val prefs: SharedPreferences) {
    constructor(context: Context) : this(context.applicationContext.getSharedPreferences("tip_attempt", Context.MODE_PRIVATE))

    data class Attempt(
        val symbol: String,
        val amount: String,
        val signature: String?,
        val awaitingWallet: Boolean
    )

    fun begin(symbol: String, amount: String) = synchronized(prefs) {
        require(TipConfig.validateAmount(TipConfig.requireToken(symbol), amount) == null)
        val current = read()
        // An attempt with neither the awaiting flag nor a signature never reached the wallet, so
        // it may be replaced.
        check(current == null || (!current.awaitingWallet && current.signature == null)) { "A previous tip still needs verification." }
        write(Attempt(symbol, amount, null, false))
    }

    fun markAwaitingWallet() = synchronized(prefs) {
        val current = read() ?: error("No tip attempt to update.")
        write(current.copy(awaitingWallet = true))
    }

    fun markSubmitted(signature: String) = synchronized(prefs) {
        require(signature.matches(Regex("[1-9A-HJ-NP-Za-km-z]{64,88}"))) { "Invalid tip signature." }
        val current = read() ?: error("No tip attempt to update.")
        // Recording a signature also forces awaitingWallet to true, which read requires of any
        // signed attempt.
        write(current.copy(signature = signature, awaitingWallet = true))
    }

    fun clear() = synchronized(prefs) {
        check(prefs.edit().clear().commit()) { "Could not save tip state." }
    }

    fun read(): Attempt? = synchronized(prefs) {
        val values = prefs.all
        if (values.isEmpty()) null else {
            val symbol = values["symbol"] as? String
            val amount = values["amount"] as? String
            val awaiting = values["awaiting_wallet"] as? Boolean
            val signature = values["signature"] as? String
            // putString with null removes the key, so an unsigned attempt has no signature entry;
            // a present but non-string value counts as corrupt.
            val validFields = symbol != null && amount != null && awaiting != null &&
                (!values.containsKey("signature") || signature != null)
            check(validFields) { "Invalid saved tip state." }
            // Errors from token lookup or amount validation count as invalid content instead of
            // propagating.
            val validAmount = runCatching {
                TipConfig.validateAmount(TipConfig.requireToken(symbol!!), amount!!) == null
            }.getOrDefault(false)
            val validContent = validAmount &&
                (signature == null || (awaiting!! && signature.matches(Regex("[1-9A-HJ-NP-Za-km-z]{64,88}"))))
            check(validContent) {
                "Invalid saved tip state. Check wallet history before sending another tip."
            }
            Attempt(symbol!!, amount!!, signature, awaiting!!)
        }
    }

    private fun write(attempt: Attempt) {
        check(prefs.edit().clear()
            .putString("symbol", attempt.symbol)
            .putString("amount", attempt.amount)
            .putBoolean("awaiting_wallet", attempt.awaitingWallet)
            .putString("signature", attempt.signature)
            .commit()) { "Could not save tip state." }
    }
}

package app.eltabex.seekerquiet

/**
 * A tip failure whose message can be shown to the user. TipOnChainException narrows it to a
 * transaction that failed on Solana.
 */
internal open class TipException(message: String) : Exception(message)

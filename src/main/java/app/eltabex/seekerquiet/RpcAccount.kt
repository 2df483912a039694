/*
 * Carries one account's owner, raw data bytes, executable flag and lamport balance.
 */
package app.eltabex.seekerquiet

internal data class RpcAccount(
    val owner: String,
    val data: ByteArray,
    val executable: Boolean,
    val lamports: Long
)

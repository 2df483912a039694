/*
 * Holds a prepared tip transaction's bytes plus the recipientAtaCreated flag.
 */
package app.eltabex.seekerquiet

internal data class PreparedTip(val transaction: ByteArray, val recipientAtaCreated: Boolean)

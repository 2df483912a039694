/*
 * A distinct type lets TipConfirmation rethrow on-chain failures instead of returning false.
 */
package app.eltabex.seekerquiet

internal class TipOnChainException : TipException("The transaction failed on Solana.")

/*
 * Runs a confirmation check, turning ordinary failures into false while rethrowing cancellation
 * and on-chain failure exceptions.
 */
package app.eltabex.seekerquiet

import java.util.concurrent.CancellationException

internal object TipConfirmation {
    suspend fun check(confirm: suspend () -> Boolean): Boolean = try {
        confirm()
    } catch (error: CancellationException) {
        throw error
    } catch (error: TipOnChainException) {
        throw error
    } catch (_: Exception) {
        false
    }
}

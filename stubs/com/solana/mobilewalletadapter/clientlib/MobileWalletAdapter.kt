/*
 * Stand-in for the Mobile Wallet Adapter client (com.solana.mobilewalletadapter.clientlib), which
 * the registry does not serve, and for the wallet app behind it, which can't be had here. transact
 * launches the association intent; when no wallet takes it the result is NoWalletFound. It then
 * waits for the association activity's result: RESULT_CANCELED is the wallet declining
 * authorization, a Failure holding a JsonRpc20RemoteException with code -1. On RESULT_OK the
 * stand-in wallet below authorizes with its own Ed25519 key, signs each transaction's message and
 * sends it with sendTransaction to the endpoint that the app's RPC setting names.
 */
package com.solana.mobilewalletadapter.clientlib

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.solana.mobilewalletadapter.clientlib.protocol.JsonRpc20Client.JsonRpc20RemoteException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

sealed class Solana {
    object Mainnet : Solana()
}

class TransactionParams(
    val minContextSlot: Int?,
    val commitment: String?,
    val skipPreflight: Boolean?,
    val maxRetries: Int?,
    val waitForCommitmentToSendNextTransaction: Boolean?
)

sealed class TransactionResult<T> {
    class Success<T>(val payload: T) : TransactionResult<T>()
    class NoWalletFound<T>(val message: String) : TransactionResult<T>()
    class Failure<T>(val message: String, val e: Exception) : TransactionResult<T>()
}

class AuthorizedAccount(val publicKey: ByteArray)

class AuthorizationResult(val accounts: List<AuthorizedAccount>)

class SignAndSendTransactionsResult(val signatures: Array<ByteArray>)

interface AdapterOperations {
    suspend fun signAndSendTransactions(transactions: Array<ByteArray>, params: TransactionParams): SignAndSendTransactionsResult
}

class MobileWalletAdapter(val identity: ConnectionIdentity) {
    /** The stand-in wallet knows only mainnet, the one chain the app asks for. */
    fun setBlockchain(blockchain: Solana) = Unit

    suspend fun <T> transact(
        sender: ActivityResultSender,
        block: suspend AdapterOperations.(AuthorizationResult) -> T
    ): TransactionResult<T> {
        val association = ByteArray(16).also(SecureRandom()::nextBytes)
        val uri = Uri.parse("solana-wallet:/v1/associate/local?association="
            + Base64.getUrlEncoder().withoutPadding().encodeToString(association) + "&port=49152&v=1")
        val answer = try {
            withContext(Dispatchers.Main) { sender.launch(Intent(Intent.ACTION_VIEW, uri)) }
        } catch (error: ActivityNotFoundException) {
            return TransactionResult.NoWalletFound("No compatible wallet was found.")
        }
        if (answer.await() == Activity.RESULT_CANCELED) {
            val declined = "The wallet declined authorization."
            return TransactionResult.Failure(declined, JsonRpc20RemoteException(-1, declined))
        }
        // Exceptions from the caller's block reach the caller; the wallet's own refusals are
        // a Failure.
        return withContext(Dispatchers.IO) {
            try {
                TransactionResult.Success(StandInWallet.block(
                    AuthorizationResult(listOf(AuthorizedAccount(StandInWallet.publicKey)))))
            } catch (error: JsonRpc20RemoteException) {
                TransactionResult.Failure(error.message ?: "The wallet refused.", error)
            }
        }
    }
}

/** The wallet app's part: one Ed25519 key for the life of the process. */
object StandInWallet : AdapterOperations {
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /** The raw 32-byte key is the tail of its X.509 encoding. */
    val publicKey: ByteArray = keys.public.encoded.let { it.copyOfRange(it.size - 32, it.size) }

    override suspend fun signAndSendTransactions(
        transactions: Array<ByteArray>,
        params: TransactionParams
    ): SignAndSendTransactionsResult = SignAndSendTransactionsResult(Array(transactions.size) {
        val transaction = sign(transactions[it])
        send(transaction, params)
        transaction.copyOfRange(1 + 64 * slotOf(transaction), 1 + 64 * slotOf(transaction) + 64)
    })

    /** Signs the message in the slot of the wallet's key among the required signers. */
    private fun sign(transaction: ByteArray): ByteArray {
        val slot = slotOf(transaction)
        val message = transaction.copyOfRange(1 + 64 * transaction[0], transaction.size)
        val signature = Signature.getInstance("Ed25519").run {
            initSign(keys.private)
            update(message)
            sign()
        }
        return transaction.copyOf().also { signature.copyInto(it, 1 + 64 * slot) }
    }

    private fun slotOf(transaction: ByteArray): Int {
        val message = 1 + 64 * transaction[0]
        val required = transaction[message].toInt()
        for (slot in 0 until required) {
            val key = message + 4 + 32 * slot
            if (transaction.copyOfRange(key, key + 32).contentEquals(publicKey)) return slot
        }
        throw JsonRpc20RemoteException(-2, "The transaction does not need this wallet's signature.")
    }

    private fun send(transaction: ByteArray, params: TransactionParams) {
        val request = JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", "sendTransaction")
            .put("params", JSONArray().put(Base64.getEncoder().encodeToString(transaction))
                .put(JSONObject().put("encoding", "base64")
                    .put("preflightCommitment", params.commitment ?: "finalized")
                    .put("skipPreflight", params.skipPreflight ?: false)
                    .put("maxRetries", params.maxRetries ?: 0)))
        val endpoint = System.getProperty("app.eltabex.seekerquiet.rpc", "https://api.mainnet-beta.solana.com")
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(request.toString().toByteArray()) }
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            val reply = JSONObject(stream.use { it.readBytes().decodeToString() })
            reply.optJSONObject("error")?.let {
                throw JsonRpc20RemoteException(-4, "Not submitted: " + it.optString("message"))
            }
        } finally {
            connection.disconnect()
        }
    }
}

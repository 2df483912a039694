/*
 * Sends Solana JSON-RPC requests for the tip flow: latest blockhash, account info and signature
 * status. Each public method goes through call, which posts one request on the IO dispatcher and
 * returns the reply's result object. call turns an unreadable body, a parse failure, a JSON-RPC
 * error or a missing result into IOException or TipException, and value then reads fields and maps
 * a reply of the wrong shape to TipException. awaitConfirmation repeats the status request until
 * the signature reaches confirmed or finalized, an error is reported, or its polls run out.
 */
package app.eltabex.seekerquiet

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Solana JSON-RPC over HTTP, always off the main thread. The endpoint is mainnet's unless the
 * system property ENDPOINT_PROPERTY names another one.
 */
internal class MainnetRpcClient {
    /**
     * Reads result.value.blockhash at the confirmed commitment level; any missing field becomes a
     * TipException through value.
     */
    suspend fun latestBlockhash(): String =
        call("getLatestBlockhash", JSONArray().put(JSONObject().put("commitment", "confirmed")))
            .let { result -> value(result) { it.getJSONObject("value").getString("blockhash") } }

    suspend fun getAccountInfo(address: String): RpcAccount? {
        val result = call("getAccountInfo", JSONArray().put(address)
            .put(JSONObject().put("encoding", "base64").put("commitment", "confirmed")))
        return value(result) {
            // A null value means the address holds no account, and it is returned as null rather
            // than as an error; prepare relies on this to decide whether to create the recipient's
            // token account.
            val account = it.optJSONObject("value") ?: return@value null
            RpcAccount(
                account.getString("owner"),
                Base64.getDecoder().decode(account.getJSONArray("data").getString(0)),
                account.getBoolean("executable"),
                account.getLong("lamports"))
        }
    }

    /**
     * True once the signature is confirmed or finalized, false if it is still unknown after the
     * last poll. A status that carries an error throws TipOnChainException.
     */
    suspend fun awaitConfirmation(signature: String): Boolean = withContext(Dispatchers.IO) {
        // 30 polls with a 1 s pause before every poll but the first gives about 29 s of waiting
        // plus request time, and each request can itself take up to the 15 s timeouts.
        repeat(CONFIRMATION_POLLS) { attempt ->
            if (attempt > 0) delay(POLL_INTERVAL_MS)
            val result = call("getSignatureStatuses", JSONArray().put(JSONArray().put(signature))
                .put(JSONObject().put("searchTransactionHistory", true)))
            // An unknown signature comes back as a JSON null entry, which the safe cast turns into
            // null, so polling continues.
            val status = value(result) { it.getJSONArray("value").opt(0) as? JSONObject }
            if (status != null) {
                if (!status.isNull("err")) throw TipOnChainException()
                // A status below confirmed, such as processed, keeps the loop polling.
                val level = status.optString("confirmationStatus")
                if (level == "confirmed" || level == "finalized") return@withContext true
            }
        }
        false
    }

    /**
     * Only JSONException is mapped. The lambda may return null, as getAccountInfo's does.
     */
    private fun <T> value(result: JSONObject, read: (JSONObject) -> T): T = try {
        read(result)
    } catch (error: JSONException) {
        throw TipException("The Solana RPC server sent an unexpected reply.")
    }

    private suspend fun call(method: String, params: JSONArray): JSONObject = withContext(Dispatchers.IO) {
        val request = JSONObject().put("jsonrpc", "2.0").put("id", 1)
            .put("method", method).put("params", params)
        // The property is read on every call, so setting it takes effect from the next request.
        val connection = URL(System.getProperty(ENDPOINT_PROPERTY, MAINNET)).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(request.toString().toByteArray()) }
            // Codes 400 and up are read from the error stream, which may still hold a JSON-RPC
            // error object parsed below; a null error stream ends in the IOException with the HTTP
            // code.
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            val body = stream?.use { it.readBytes().decodeToString() }
                ?: throw IOException("HTTP ${connection.responseCode} from the Solana RPC server")
            val reply = try { JSONObject(body) } catch (error: JSONException) {
                throw TipException("The Solana RPC server sent an unexpected reply.")
            }
            // A JSON-RPC error object wins over any result and carries the server's code and
            // message to the user.
            reply.optJSONObject("error")?.let {
                throw TipException("Solana RPC error ${it.optInt("code")}: ${it.optString("message")}")
            }
            // A missing or JSON-null result is also refused, so callers always receive an object.
            reply.optJSONObject("result") ?: throw TipException("The Solana RPC server sent no result.")
        } finally {
            // Runs on success and on every throw above, releasing the connection.
            connection.disconnect()
        }
    }

    companion object {
        /** Java system property that points the client at another JSON-RPC endpoint. */
        const val ENDPOINT_PROPERTY = "app.eltabex.seekerquiet.rpc"
        private const val MAINNET = "https://api.mainnet-beta.solana.com"
        private const val TIMEOUT_MS = 15_000
        private const val CONFIRMATION_POLLS = 30
        private const val POLL_INTERVAL_MS = 1_000L
    }
}

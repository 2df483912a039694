package app.eltabex.seekerquiet

import com.funkatronics.encoders.Base58
import com.solana.mobilewalletadapter.clientlib.StandInWallet
import com.solana.mobilewalletadapter.clientlib.TransactionParams
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solana.rpc.RpcStandIn

/** The rules under the tip job: amounts, the transaction, the RPC client and the attempt record. */
@RunWith(RobolectricTestRunner::class)
class TipRulesTest {
    private lateinit var rpc: RpcStandIn

    @Before
    fun startRpc() {
        rpc = RpcStandIn.start()
        System.setProperty(MainnetRpcClient.ENDPOINT_PROPERTY, rpc.url())
    }

    @After
    fun stopRpc() = rpc.close()

    private fun littleEndian(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    @Test
    fun amountsAreValidatedPerToken() {
        assertEquals("Enter an amount.", TipConfig.validateAmount(TipConfig.SOL, ""))
        assertEquals("Enter an amount above zero.", TipConfig.validateAmount(TipConfig.SOL, "0.000"))
        for (malformed in listOf("-1", "1e3", "abc", "1.", ".5", "1.2.3")) {
            assertEquals(malformed, "Use digits and at most one decimal point.",
                TipConfig.validateAmount(TipConfig.SOL, malformed))
        }
        assertEquals("USDC allows at most 6 decimal places.", TipConfig.validateAmount(TipConfig.USDC, "1.1234567"))
        assertNull(TipConfig.validateAmount(TipConfig.USDC, "1.1234560"))
        assertNull(TipConfig.validateAmount(TipConfig.SOL, "0.123456789"))
        assertSame(TipConfig.SKR, TipConfig.requireToken("SKR"))
        assertThrows(IllegalArgumentException::class.java) { TipConfig.requireToken("BTC") }
    }

    @Test
    fun solTipIsASystemTransferOfExactLamports() = runBlocking {
        val payer = StandInWallet.publicKey
        val tip = TipTransactionBuilder.prepare(payer, TipConfig.SOL, "0.05", MainnetRpcClient())
        assertFalse(tip.recipientAtaCreated)
        val tx = RpcStandIn.parse(tip.transaction)
        assertArrayEquals(ByteArray(64), tx.signatures.single())
        assertEquals(listOf(Base58.encodeToString(payer), TipTransactionBuilder.RECIPIENT,
            TipTransactionBuilder.SYSTEM_PROGRAM), tx.accounts)
        assertEquals(listOf(1, 0, 1), listOf(tx.requiredSignatures, tx.readonlySigned, tx.readonlyUnsigned))
        val transfer = tx.instructions.single()
        assertEquals(2, transfer.program)
        assertArrayEquals(intArrayOf(0, 1), transfer.accounts)
        assertArrayEquals(littleEndian(12) { putInt(2).putLong(50_000_000) }, transfer.data)

        // Signed by the stand-in wallet, the stand-in server accepts and confirms it.
        val signature = StandInWallet.signAndSendTransactions(arrayOf(tip.transaction),
            TransactionParams(null, "confirmed", false, 3, true)).signatures.single()
        assertTrue(MainnetRpcClient().awaitConfirmation(Base58.encodeToString(signature)))
    }

    @Test
    fun splTipCreatesTheRecipientAccountAndTransfersChecked() = runBlocking {
        val payer = StandInWallet.publicKey
        for ((token, amount, units, program) in listOf(
            listOf(TipConfig.USDC, "2.5", 2_500_000L, TipTransactionBuilder.TOKEN_PROGRAM),
            listOf(TipConfig.SKR, "50", 50_000_000L, TipTransactionBuilder.TOKEN_2022_PROGRAM))) {
            token as TipConfig.Token
            program as String
            val tip = TipTransactionBuilder.prepare(payer, token, amount as String, MainnetRpcClient())
            assertTrue(tip.recipientAtaCreated)
            val tx = RpcStandIn.parse(tip.transaction)
            val mint = Base58.decode(token.mint!!)
            val tokenProgram = Base58.decode(program)
            val source = Base58.encodeToString(TipTransactionBuilder.associatedTokenAddress(payer, tokenProgram, mint))
            val destination = Base58.encodeToString(TipTransactionBuilder.associatedTokenAddress(
                Base58.decode(TipTransactionBuilder.RECIPIENT), tokenProgram, mint))
            val (create, transfer) = tx.instructions
            assertEquals(TipTransactionBuilder.ASSOCIATED_TOKEN_PROGRAM, tx.accounts[create.program])
            assertArrayEquals(byteArrayOf(1), create.data)
            assertEquals(listOf(Base58.encodeToString(payer), destination, TipTransactionBuilder.RECIPIENT,
                token.mint, TipTransactionBuilder.SYSTEM_PROGRAM, program), create.accounts.map { tx.accounts[it] })
            assertEquals(program, tx.accounts[transfer.program])
            assertEquals(listOf(source, token.mint, destination, Base58.encodeToString(payer)),
                transfer.accounts.map { tx.accounts[it] })
            assertArrayEquals(littleEndian(10) { put(12).putLong(units as Long).put(6) }, transfer.data)
        }
    }

    @Test
    fun programAddressesAreOffTheCurveThatKeysAreOn() {
        val generator = KeyPairGenerator.getInstance("Ed25519")
        repeat(8) {
            val key = generator.generateKeyPair().public.encoded.takeLast(32).toByteArray()
            assertTrue(TipTransactionBuilder.isOnCurve(key))
            val address = TipTransactionBuilder.associatedTokenAddress(key,
                Base58.decode(TipTransactionBuilder.TOKEN_PROGRAM), Base58.decode(TipConfig.USDC.mint!!))
            assertFalse(TipTransactionBuilder.isOnCurve(address))
        }
        assertTrue(TipTransactionBuilder.isOnCurve(Base58.decode(TipTransactionBuilder.RECIPIENT)))
    }

    /** A loopback responder that answers every JSON-RPC call with one canned body. */
    private fun <T> respond(body: String, call: suspend (MainnetRpcClient) -> T): T {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty(MainnetRpcClient.ENDPOINT_PROPERTY, "http://127.0.0.1:${server.address.port}")
        try {
            return runBlocking { call(MainnetRpcClient()) }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun rpcRepliesMapToConfirmationFailureAndErrors() {
        val status = """{"jsonrpc":"2.0","id":1,"result":{"context":{"slot":1},"value":[%s]}}"""
        assertTrue(respond(status.format("""{"err":null,"confirmationStatus":"finalized"}""")) {
            it.awaitConfirmation("sig")
        })
        assertThrows(TipOnChainException::class.java) {
            respond(status.format("""{"err":{"InstructionError":[0,"Custom"]},"confirmationStatus":"confirmed"}""")) {
                it.awaitConfirmation("sig")
            }
        }
        val error = assertThrows(TipException::class.java) {
            respond("""{"jsonrpc":"2.0","id":1,"error":{"code":-32005,"message":"Node is behind"}}""") {
                it.awaitConfirmation("sig")
            }
        }
        assertEquals("Solana RPC error -32005: Node is behind", error.message)
        assertThrows(TipException::class.java) {
            respond("""{"jsonrpc":"2.0","id":1,"result":{"context":{"slot":1}}}""") { it.latestBlockhash() }
        }
        val foreignMint = """{"jsonrpc":"2.0","id":1,"result":{"context":{"slot":1},"value":""" +
            """{"data":["","base64"],"executable":false,"lamports":1,"owner":"11111111111111111111111111111111"}}}"""
        assertThrows(TipException::class.java) {
            respond(foreignMint) { TipTransactionBuilder.prepare(StandInWallet.publicKey, TipConfig.USDC, "1", it) }
        }
    }

    @Test
    fun attemptRecordBlocksWhilePendingAndRejectsInvalidState() {
        val store = TipAttemptStore(Host.app())
        store.begin("SOL", "0.05")
        store.begin("USDC", "1")
        store.markAwaitingWallet()
        assertThrows(IllegalStateException::class.java) { store.begin("SOL", "0.05") }
        store.clear()
        store.begin("SOL", "0.05")
        store.markSubmitted("5".repeat(88))
        assertEquals("5".repeat(88), store.read()!!.signature)
        assertThrows(IllegalStateException::class.java) { store.begin("SOL", "0.05") }
        assertThrows(IllegalArgumentException::class.java) { store.markSubmitted("0OIl") }

        Host.app().getSharedPreferences("tip_attempt", 0).edit().clear()
            .putString("symbol", "BTC").putString("amount", "1").putBoolean("awaiting_wallet", true).commit()
        assertThrows(IllegalStateException::class.java) { store.read() }
        Host.app().getSharedPreferences("tip_attempt", 0).edit().remove("symbol").commit()
        assertThrows(IllegalStateException::class.java) { store.read() }
    }
}

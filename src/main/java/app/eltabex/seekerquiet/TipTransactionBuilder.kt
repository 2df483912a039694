/*
 * Turns a tip request into the serialized legacy transaction that the payer signs. prepare
 * converts the amount to base units and, for SPL tokens, reads the mint and the recipient's token
 * account through MainnetRpcClient. It then builds one or two instructions and hands them, with
 * the latest blockhash, to transaction, which merges accounts, orders them and writes the message.
 * Token account addresses come from findProgramAddress, which hashes the seeds with a descending
 * bump and uses isOnCurve to skip hashes that are Ed25519 points. The result is a PreparedTip with
 * a flag telling whether a recipient token account is created.
 */
package app.eltabex.seekerquiet

import com.funkatronics.encoders.Base58
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * Builds the unsigned legacy transaction for a tip: a System Program transfer for SOL, or a
 * TransferChecked between associated token accounts for an SPL token. The payer signs and pays
 * the fee, so the transaction carries one empty signature slot.
 */
internal object TipTransactionBuilder {
    /**
     * Addresses are kept as Base58 text and decoded to 32-byte keys where used; a mint is accepted
     * only when it is owned by one of the two token program ids.
     */
    const val RECIPIENT = "Hqf7rZRhSQbx5RSpV1GBvVHskQeQQXGLxgzVdDb3iFCN"
    const val SYSTEM_PROGRAM = "11111111111111111111111111111111"
    const val TOKEN_PROGRAM = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
    const val TOKEN_2022_PROGRAM = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"
    const val ASSOCIATED_TOKEN_PROGRAM = "ATokenGPvbdGVxr1b2hvZbsiqW5P4mt9zEKh2N7fGyX"

    /** The mint layout keeps its decimals in one byte at this offset. */
    private const val MINT_DECIMALS_OFFSET = 44

    /**
     * An account reference. The same key may appear in several instructions with different flags,
     * which transaction merges.
     */
    private class Meta(val key: ByteArray, val signer: Boolean, val writable: Boolean)

    private class Instruction(val program: ByteArray, val accounts: List<Meta>, val data: ByteArray)

    suspend fun prepare(payer: ByteArray, token: TipConfig.Token, amount: String, rpc: MainnetRpcClient): PreparedTip {
        // Exact conversion: an amount with more fraction digits than the token has throws instead
        // of being rounded.
        val units = BigDecimal(amount).movePointRight(token.decimals).toBigIntegerExact().longValueExact()
        /**
         * units holds the amount in base units: "1.5" USDC with 6 decimals is 1,500,000. A value
         * beyond a Long throws ArithmeticException from longValueExact.
         */
        val recipient = Base58.decode(RECIPIENT)
        val mintAddress = token.mint
        /**
         * Native SOL has no mint and takes the System Program path: "0.05" with 9 decimals becomes
         * 50,000,000 units.
         */
        if (mintAddress == null) {
            // Payer signs and is debited and the recipient is credited, so both are writable. The
            // body is a 4-byte tag followed by the 8-byte unit count, 12 bytes in all.
            val transfer = Instruction(Base58.decode(SYSTEM_PROGRAM),
                listOf(Meta(payer, true, true), Meta(recipient, false, true)),
                littleEndian(12) { putInt(2).putLong(units) })
            // No token account is created for SOL, so the flag is false.
            return PreparedTip(transaction(payer, rpc.latestBlockhash(), listOf(transfer)), false)
        }
        /**
         * The mint is read from chain, so the program and decimals used below match the mint and
         * not only TipConfig.
         */
        val mintAccount = rpc.getAccountInfo(mintAddress)
            ?: throw TipException("The ${token.symbol} mint was not found.")
        /**
         * The owner also decides which program the addresses are derived under and which program
         * executes the transfer.
         */
        if (mintAccount.owner != TOKEN_PROGRAM && mintAccount.owner != TOKEN_2022_PROGRAM) {
            throw TipException("The ${token.symbol} mint belongs to an unexpected program.")
        }
        /**
         * Data too short to hold the byte, or a decimals byte that differs from the configured
         * count, refuses the tip, so units computed from token.decimals match the mint.
         */
        if (mintAccount.data.size <= MINT_DECIMALS_OFFSET
            || mintAccount.data[MINT_DECIMALS_OFFSET].toInt() != token.decimals) {
            throw TipException("The ${token.symbol} mint has unexpected decimals.")
        }
        val mint = Base58.decode(mintAddress)
        val tokenProgram = Base58.decode(mintAccount.owner)
        val source = associatedTokenAddress(payer, tokenProgram, mint)
        val destination = associatedTokenAddress(recipient, tokenProgram, mint)
        val instructions = mutableListOf<Instruction>()
        /**
         * The recipient's token account is looked up by its derived address; if it is absent, it
         * is created in the same transaction.
         */
        val createRecipientAccount = rpc.getAccountInfo(Base58.encodeToString(destination)) == null
        if (createRecipientAccount) {
            // Idempotent create: harmless if the account appears before the transaction lands.
            instructions += Instruction(Base58.decode(ASSOCIATED_TOKEN_PROGRAM), listOf(
                Meta(payer, true, true), Meta(destination, false, true), Meta(recipient, false, false),
                Meta(mint, false, false), Meta(Base58.decode(SYSTEM_PROGRAM), false, false),
                Meta(tokenProgram, false, false)), byteArrayOf(1))
        }
        /**
         * The checked transfer names the mint and repeats the decimals for the token program to
         * check, and the payer signs as authority over the source. The body is a 1-byte tag,
         * 8-byte units and 1-byte decimals, 10 bytes in all.
         */
        instructions += Instruction(tokenProgram, listOf(
            Meta(source, false, true), Meta(mint, false, false), Meta(destination, false, true),
            Meta(payer, true, false)),
            littleEndian(10) { put(12).putLong(units).put(token.decimals.toByte()) })
        /**
         * The blockhash is fetched after the account lookups, right before compiling.
         */
        return PreparedTip(transaction(payer, rpc.latestBlockhash(), instructions), createRecipientAccount)
    }

    /**
     * Seeds are owner, token program and mint in that order under the associated token program; a
     * different order yields a different address.
     */
    fun associatedTokenAddress(owner: ByteArray, tokenProgram: ByteArray, mint: ByteArray): ByteArray =
        findProgramAddress(listOf(owner, tokenProgram, mint), Base58.decode(ASSOCIATED_TOKEN_PROGRAM))

    /** The first hash, from bump 255 down, that is not an Ed25519 point is the program address. */
    fun findProgramAddress(seeds: List<ByteArray>, program: ByteArray): ByteArray {
        // Hash input: every seed, one bump byte, the program id, then the marker text. A fresh
        // digest is used in each round, so no bytes carry over between bumps.
        for (bump in 255 downTo 0) {
            val digest = MessageDigest.getInstance("SHA-256")
            seeds.forEach(digest::update)
            digest.update(bump.toByte())
            digest.update(program)
            digest.update("ProgramDerivedAddress".toByteArray())
            val candidate = digest.digest()
            if (!isOnCurve(candidate)) return candidate
        }
        // Reached only if all 256 bumps land on the curve.
        throw TipException("No program address exists for these seeds.")
    }

    /**
     * p = 2^255 − 19 and d = −121665/121666 mod p, the Ed25519 field prime and curve constant.
     */
    private val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
    private val D: BigInteger = BigInteger.valueOf(-121665)
        .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)

    /**
     * Decompresses the 32 bytes as an Edwards y coordinate: they are a point when
     * x² = (y² − 1) / (d·y² + 1) has a root modulo p, by Euler's criterion.
     */
    fun isOnCurve(bytes: ByteArray): Boolean {
        val littleEndian = bytes.copyOf()
        // The top bit of the last byte is x's sign bit, not part of y, so it is cleared before y
        // is read.
        littleEndian[31] = (littleEndian[31].toInt() and 0x7f).toByte()
        // The bytes are little-endian, so they are reversed for BigInteger's big-endian
        // constructor.
        val y = BigInteger(1, littleEndian.reversedArray()).mod(P)
        val ySquared = y.multiply(y).mod(P)
        val numerator = ySquared.subtract(BigInteger.ONE).mod(P)
        val denominator = D.multiply(ySquared).add(BigInteger.ONE).mod(P)
        // Example: y = 1 gives numerator 0, so x² = 0 and the bytes count as a point.
        val xSquared = numerator.multiply(denominator.modInverse(P)).mod(P)
        // Zero is a square; otherwise x² is a square exactly when raising it to (p − 1)/2 gives 1.
        return xSquared.signum() == 0
            || xSquared.modPow(P.subtract(BigInteger.ONE).shiftRight(1), P) == BigInteger.ONE
    }

    /**
     * Compiles the legacy message: the payer first, then signers, writable accounts and read-only
     * accounts, with program ids read-only at the end, as the header counts them.
     */
    private fun transaction(payer: ByteArray, blockhash: String, instructions: List<Instruction>): ByteArray {
        // The payer is listed first, so it stays first after merging and the stable sort; that is
        // the position the fee payer must take.
        val metas = mutableListOf(Meta(payer, true, true))
        for (instruction in instructions) {
            metas += instruction.accounts
            // Program ids join the key list as read-only non-signers.
            metas += Meta(instruction.program, false, false)
        }
        // Keys are compared as Base58 text because arrays compare by identity. The map keeps
        // first-seen order and ORs the flags, so the payer, read-only as authority in the token
        // transfer, stays writable.
        val merged = LinkedHashMap<String, Meta>()
        for (meta in metas) {
            val key = Base58.encodeToString(meta.key)
            val known = merged[key]
            merged[key] = if (known == null) meta
                else Meta(meta.key, known.signer || meta.signer, known.writable || meta.writable)
        }
        // The sort is stable and orders signer-writable, signer read-only, writable, then
        // read-only, each group in first-seen order.
        val keys = merged.values.sortedWith(compareBy({ !it.signer }, { !it.writable }))
        val index = keys.withIndex().associate { Base58.encodeToString(it.value.key) to it.index }
        val message = ByteArrayOutputStream()
        // Header: required signatures, read-only signers, read-only non-signers. For SOL the keys
        // are payer, recipient and System Program, which gives 1, 0, 1.
        message.write(keys.count { it.signer })
        message.write(keys.count { it.signer && !it.writable })
        message.write(keys.count { !it.signer && !it.writable })
        message.compact(keys.size)
        keys.forEach { message.write(it.key) }
        message.write(Base58.decode(blockhash))
        message.compact(instructions.size)
        for (instruction in instructions) {
            // Instruction fields are indices into the key list, each written as a single byte.
            message.write(index.getValue(Base58.encodeToString(instruction.program)))
            message.compact(instruction.accounts.size)
            instruction.accounts.forEach { message.write(index.getValue(Base58.encodeToString(it.key))) }
            message.compact(instruction.data.size)
            message.write(instruction.data)
        }
        val transaction = ByteArrayOutputStream()
        // One signature slot of 64 zero bytes, for the payer to fill in.
        transaction.compact(1)
        transaction.write(ByteArray(64))
        transaction.write(message.toByteArray())
        return transaction.toByteArray()
    }

    /**
     * Compact length: seven bits per byte, low group first, with the high bit set while more bytes
     * follow; 300 is written as 0xAC 0x02.
     */
    private fun ByteArrayOutputStream.compact(value: Int) {
        var rest = value
        while (rest >= 0x80) {
            write((rest and 0x7f) or 0x80)
            rest = rest ushr 7
        }
        write(rest)
    }

    /**
     * The buffer holds exactly size bytes: writing more throws, and bytes left unwritten stay
     * zero.
     */
    private fun littleEndian(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()
}

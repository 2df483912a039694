package app.eltabex.seekerquiet

import java.math.BigDecimal

internal object TipConfig {
    /**
     * A tippable token. MainActivity compares tokens by identity, so only the three instances
     * below exist. mint is null for native SOL.
     */
    class Token(
        @JvmField val symbol: String,
        @JvmField val mint: String?,
        @JvmField val decimals: Int,
        @JvmField val presets: List<String>
    )

    @JvmField val SOL = Token("SOL", null, 9, listOf("0.01", "0.05", "0.1"))
    @JvmField val USDC = Token("USDC", "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v", 6, listOf("1", "3", "5"))
    @JvmField val SKR = Token("SKR", "SKRbvo6Gf7GondiT3BbTfuRDPqLWei4j2Qy2NPGZhW3", 6, listOf("25", "50", "100"))

    private val PLAIN_DECIMAL = Regex("[0-9]+(\\.[0-9]+)?")

    @JvmStatic
    fun requireToken(symbol: String): Token = listOf(SOL, USDC, SKR).firstOrNull { it.symbol == symbol }
        ?: throw IllegalArgumentException("Unsupported token $symbol")

    /**
     * Returns null for an amount that can be sent exactly, otherwise a short message for the user.
     * Only plain decimals are accepted, so signs, exponents and separators other than one point
     * are refused.
     */
    @JvmStatic
    fun validateAmount(token: Token, amount: String): String? {
        if (amount.isEmpty()) return "Enter an amount."
        if (!PLAIN_DECIMAL.matches(amount)) return "Use digits and at most one decimal point."
        val value = BigDecimal(amount)
        if (value.signum() <= 0) return "Enter an amount above zero."
        if (value.stripTrailingZeros().scale() > token.decimals) {
            return "${token.symbol} allows at most ${token.decimals} decimal places."
        }
        return null
    }
}

/*
 * Holds breathing-session settings with defaults, and validated() returns a clamped copy while
 * leaving the original unchanged.
 */
package com.welneria.fitnessgym.core

/**
 * Example: validated() turns breaths = 80 into 60 and breathSec = 1.0 into 1.5, while in-range
 * values pass through.
 */
data class WimHofConfig(
    val rounds: Int = 3,
    val breaths: Int = 30,
    val breathSec: Double = 3.2,
    val recoverySec: Int = 15,
    val maxHoldSec: Int = 300,
) {
    // Copy with every setting clamped to its allowed range.
    fun validated() = copy(
        rounds = rounds.coerceIn(1, 3),
        breaths = breaths.coerceIn(10, 60),
        breathSec = breathSec.coerceIn(1.5, 6.0),
        recoverySec = recoverySec.coerceIn(5, 30),
        maxHoldSec = maxHoldSec.coerceIn(30, 600),
    )
}

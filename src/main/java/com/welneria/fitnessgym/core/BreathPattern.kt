/*
 * Holds three fixed breathing patterns, looked up by id; each pattern's cycle length is the sum of
 * its four phases.
 */
package com.welneria.fitnessgym.core

/** A paced breathing pattern: seconds in, hold, out, hold. */
data class BreathPattern(val id: String, val name: String, val inSec: Int, val holdIn: Int, val outSec: Int, val holdOut: Int) {
    /**
     * For example box gives 4+4+4+4 = 16 s and 4-7-8 gives 4+7+8+0 = 19 s.
     */
    val cycleSec: Int get() = inSec + holdIn + outSec + holdOut
}

object BreathPatterns {
    val all = listOf(
        BreathPattern("box", "Box breathing", 4, 4, 4, 4),
        BreathPattern("478", "4-7-8 relax", 4, 7, 8, 0),
        BreathPattern("coherent", "Coherent breathing", 5, 0, 5, 0),
    )

    fun byId(id: String): BreathPattern? = all.find { it.id == id }
}

package com.welneria.fitnessgym.anim

/**
 * Muscle activation for an exercise: primary and secondary muscle keys,
 * the implement used, and whether the movement is unilateral.
 */
data class Activation(
    val primary: Set<String>,
    val secondary: Set<String>,
    val implement: String = "none",
    val unilateral: Boolean = false,
) {
    companion object {
        /**
         * Shared empty activation with no primary or secondary muscles, implement "none" and
         * bilateral, usable where an exercise has no mapping.
         */
        val NONE = Activation(emptySet(), emptySet())
    }
}

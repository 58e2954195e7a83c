package com.welneria.fitnessgym.core

import kotlin.math.abs

/**
 * Physical progression: the allowed weight values for an exercise, derived from gym
 * things — dumbbell weights, a machine stack's interchangeable plates, your increment
 * of choice — not from an abstract percentage. Pressing up or down means moving to
 * the adjacent real weight you can actually rack, and bodyweight exercises have no
 * ladder at all.
 */
class Ladder(val values: List<Double>) {

    /** Next real weight up from [w]; null at the top (or for an empty ladder). */
    fun up(w: Double): Double? = values.firstOrNull { it > w + 1e-6 }

    /** Next real weight down from [w]; null at the bottom (or for an empty ladder). */
    fun down(w: Double): Double? = values.lastOrNull { it < w - 1e-6 }

    /** Snap an arbitrary value to the nearest ladder rung. */
    fun nearest(w: Double): Double = values.minByOrNull { abs(it - w) } ?: w

    /**
     * Null for bodyweight and other empty ladders.
     */
    val max: Double? get() = values.lastOrNull()

    companion object {
        /**
         * Build the ladder for a lift. Resistance exercises climb their dumbbell set or a
         * plated stack in the gym's own unit; anything else (bodyweight/band/timed) is
         * empty — there is no gym weight to turn.
         */
        fun forExercise(equipment: String, profile: EquipmentProfile, units: Units): Ladder = when (equipment) {
            "dumbbell" -> {
                // The discrete weights actually owned. With none recorded yet, assume a
                // rack step at the unit so pressing up always lands on something real.
                val weights = profile.dumbbells.filter { it > 0 }.distinct().sorted()
                // Zero or negative entries and duplicates are removed, and the rest are sorted,
                // because up/down depend on ascending order.
                Ladder(weights.ifEmpty {
                    // The fallback rungs are 2.5–50 kg or 5–120 lb.
                    if (units == Units.KG) (1..20).map { it * 2.5 } else (1..24).map { it * 5.0 }
                })
            }
            "machine", "cable" -> {
                // 1..60 plates of the stack's interchangeable increment.
                val step = profile.machineStep.takeIf { it > 0 } ?: units.machineStep
                // Rungs are whole multiples of step. Example: step 2.5 gives 2.5, 5.0 … 150.0, so
                // there is no zero rung, and nearest snaps anything below 2.5 to 2.5.
                Ladder((1..60).map { it * step })
            }
            else -> Ladder(emptyList())
        }
    }
}

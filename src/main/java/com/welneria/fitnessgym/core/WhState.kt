/*
 * Immutable snapshot of a breathing session: current phase, counters, timing and hold durations in
 * milliseconds.
 */
package com.welneria.fitnessgym.core

data class WhState(
    val phase: WhPhase,
    val round: Int,
    val breath: Int,
    val inhaling: Boolean,
    val fullness: Double,
    val phaseElapsedMs: Long,
    val secondsLeft: Int,
    val holdsMs: List<Long>,
)

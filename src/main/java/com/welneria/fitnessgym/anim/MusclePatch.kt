package com.welneria.fitnessgym.anim

/**
 * One muscle strip drawn on body segment [seg] for muscle [group].
 * [s0]/[s1] bound the strip along the segment, [theta] is its angle,
 * [width] its width and [shape] its profile parameter; [crossFibers]
 * selects cross-fiber texture.
 */
data class MusclePatch(
    val group: String,
    val seg: String,
    val s0: Double,
    val s1: Double,
    val theta: Double,
    val width: Double,
    val shape: Double = 0.6,
    val crossFibers: Boolean = false,
)

package com.welneria.fitnessgym.core

/**
 * A suggested next target for an exercise: optional weight, reps or seconds,
 * the kind of change and a note.
 */
data class Suggestion(
    val weight: Double?, val reps: Int?, val seconds: Int?,
    val change: Change, val note: String
)

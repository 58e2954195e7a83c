package com.welneria.fitnessgym.data

/** Upper bounds for logged values. */
object Limits {
    const val MAX_WEIGHT     = 1000.0
    const val MAX_REPS       = 200
    /**
     * 6 × 3600 = 21600 seconds.
     */
    const val MAX_SECONDS    = 6 * 3600 // 6 hours
}

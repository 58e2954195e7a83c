package com.welneria.fitnessgym.core

/** How a given exercise is logged. */
enum class Tracking {
    /** Weight × reps. */
    WEIGHT_REPS,
    /** Reps only, no weight. */
    REPS,
    /** Duration only. */
    TIME,
    /** Weight × time. */
    WEIGHT_TIME,
    /** Cardio. */
    CARDIO,
}

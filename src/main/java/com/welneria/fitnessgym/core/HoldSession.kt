package com.welneria.fitnessgym.core

/** One session's collected breath-hold results: each hold's duration in milliseconds. */
data class HoldSession(val atMs: Long, val holdsMs: List<Long>) {
    /** This session's single best hold, in ms. */
    val bestMs: Long get() = holdsMs.maxOrNull() ?: 0L
}

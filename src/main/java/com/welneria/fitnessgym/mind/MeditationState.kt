package com.welneria.fitnessgym.mind

/**
 * While paused, endsAt is stale; the remaining time is held in pausedLeftMs.
 */
data class MeditationState(
    val endsAt: Long,           // wall time the countdown reaches zero (if running)
    val totalSec: Int,
    val label: String,
    val pausedLeftMs: Long? = null,   // non-null => paused with this much time left
    val finished: Boolean = false,
    val intervalSec: Int = 0,         // interval bell period in seconds
    val bellsRung: Int = 0,           // interval bells rung so far this session
    val startedAt: Long = 0L,         // wall time the countdown started
) {
    /**
     * Paused is derived from pausedLeftMs alone, so clearing it is what resumes the countdown.
     */
    val paused: Boolean get() = pausedLeftMs != null
}

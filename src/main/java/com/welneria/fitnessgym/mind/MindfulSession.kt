package com.welneria.fitnessgym.mind

data class MindfulSession(
    val startMs: Long,
    val endMs: Long,
    val kind: MindfulKind,
    /** The practice's title at the time. */
    val title: String,
    /** Written to Health Connect. Recorded locally first, so switching it on later backfills. */
    val synced: Boolean = false,
) {
    /**
     * Whole minutes, rounded down: 150,000 ms gives 2.
     */
    val minutes: Int get() = ((endMs - startMs) / 60_000).toInt()
}

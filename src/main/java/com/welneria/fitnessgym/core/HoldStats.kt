package com.welneria.fitnessgym.core

/** Pure math for breath-hold progress. */
object HoldStats {
    /**
     * Change in the best hold (in seconds) between the average of the most recent [n] sessions
     * and the [n] before that. Null when there isn't enough history to compare.
     */
    fun trendSec(sessions: List<HoldSession>, n: Int = 5): Int? {
        // One session cannot be compared with anything, so it returns null.
        if (sessions.size < 2) return null
        // Both windows hold k sessions. Example: 3 sessions with n=5 gives k=1, so the newest is
        // compared with the middle one and the oldest is ignored.
        val k = minOf(n, sessions.size / 2)
        val recent = sessions.takeLast(k).map { it.bestMs }.average()
        val prior = sessions.dropLast(k).takeLast(k).map { it.bestMs }.average()
        // toInt truncates toward zero, so a change under 1 s reports 0.
        return ((recent - prior) / 1000).toInt()
    }
}

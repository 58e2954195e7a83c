package com.welneria.fitnessgym.core

object YouTube {
    private val ID = Regex("^[A-Za-z0-9_-]{11}$")

    /** Extracts the 11-char video id from a bare id or any common YouTube URL form, else null. */
    fun videoId(link: String): String? {
        val s = link.trim()
        // A bare 11-character id is accepted as it is.
        if (ID.matches(s)) return s
        // watch?v=, /shorts/, /live/, /embed/, /v/ (after youtube.com), or youtu.be/<id>
        val m = Regex("(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|shorts/|live/|embed/|v/)|youtu\\.be/)([A-Za-z0-9_-]{11})")
            .find(s)
        // Gives null when no known URL form matches.
        return m?.groupValues?.get(1)
    }

    /** Start offset in seconds from t= / start= (handles 95, 1m35s, 1h2m3s, or raw). */
    fun startSec(link: String): Int {
        // With no t= or start= parameter the offset is 0.
        val m = Regex("[?&#](?:t|start)=([0-9hms]+)").find(link) ?: return 0
        val v = m.groupValues[1]
        // A plain number is already seconds.
        v.toIntOrNull()?.let { return it }
        // Example: 1h2m3s gives 3600 + 120 + 3 = 3723; digits with no unit are ignored.
        return Regex("(\\d+)([hms])").findAll(v).fold(0) { acc, g ->
            val n = g.groupValues[1].toInt()
            acc + when (g.groupValues[2]) { "h" -> n * 3600; "m" -> n * 60; else -> n }
        }
    }
}

package com.welneria.fitnessgym.core

/**
 * A guided-meditation script: ordered lines, each spoken aloud then followed by a silent
 * pause. Pure data + selection/total math.
 */
data class GuidedScript(val id: String, val name: String, val blurb: String, val lines: List<GuidedLine>, val minutes: List<Int>) {

    /** This script's lines with the silent pauses scaled so the whole meditation is ~[min] minutes. */
    fun forMinutes(min: Int): List<GuidedLine> {
        // Estimated speaking time for all lines; it stays fixed, so only the pauses can stretch or
        // shrink to reach the target.
        val speech = lines.sumOf { speechSec(it.text) }
        val pauses = lines.sumOf { it.pauseSec }
        val target = min * 60.0
        // Scale the silences to fill the target; if speech alone already exceeds it, a small floor.
        val scale = ((target - speech) / pauses).coerceIn(0.4, 8.0)
        // Each pause is clamped after scaling, so the real total can miss the target. Example: a 3
        // s pause at scale 0.4 becomes 1.2 s, and anything past 180 s is capped.
        return lines.map { it.copy(pauseSec = (it.pauseSec * scale).coerceIn(1.0, 180.0)) }
    }

    /**
     * Uses the same speechSec estimate, so this is a planned length, not a measured one.
     */
    fun totalSec(min: Int): Double = forMinutes(min).sumOf { speechSec(it.text) + it.pauseSec }

    companion object {
        /** Conservative speaking time for a line at a calm TTS rate (~140 wpm). */
        fun speechSec(text: String): Double = text.split(' ').count { it.isNotBlank() } / 2.3
    }
}

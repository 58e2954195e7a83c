package com.welneria.fitnessgym.core

/**
 * Solfeggio tones (Hz), each with a short label.
 */
object Solfeggio {
    /**
     * Pairs of frequency in Hz and label, kept in ascending frequency order; 432 sits among the
     * standard tones.
     */
    val tones: List<Pair<Int, String>> = listOf(
        174 to "Grounding", 285 to "Restore", 396 to "Release",
        417 to "Change", 432 to "Natural tuning",
        528 to "Love / repair", 639 to "Connection",
        741 to "Clarity", 852 to "Intuition",
        963 to "Oneness"
    )
}

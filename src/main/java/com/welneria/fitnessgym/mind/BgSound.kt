package com.welneria.fitnessgym.mind

/**
 * The background sound for a session: none, a tone or a saved link.
 */
sealed interface BgSound {
    data object None : BgSound
    /** Steady tone at [hz]. */
    data class Tone(val hz: Int) : BgSound
    /** A saved link used as the background sound. */
    data class Video(val link: SavedLink) : BgSound
}

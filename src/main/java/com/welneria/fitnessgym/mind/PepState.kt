package com.welneria.fitnessgym.mind

/** Immutable playback state. */
data class PepState(val items: List<String>, val index: Int, val playing: Boolean, val finished: Boolean = false)

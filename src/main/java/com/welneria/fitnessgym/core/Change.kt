package com.welneria.fitnessgym.core

/** How a [Suggestion] moves from the last performance. */
enum class Change { NEW, UP, SAME, DOWN }

package com.welneria.fitnessgym.core

/** One spoken line of a guided meditation and the silence after it. */
data class GuidedLine(val text: String, val pauseSec: Double)

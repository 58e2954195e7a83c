package com.welneria.fitnessgym.mind

/** The kind of a mindful practice, as Health Connect records it. */
enum class MindfulKind { MEDITATION, BREATHING, GUIDED }

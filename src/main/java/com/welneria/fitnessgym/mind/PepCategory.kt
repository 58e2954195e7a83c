package com.welneria.fitnessgym.mind

/** Pep talk categories; [MINE] holds the user's own messages. */
enum class PepCategory(val label: String) {
    /**
     * The label is display text only; KINDNESS shows as "Self-kindness".
     */
    MINE("Mine"), CONFIDENCE("Confidence"), CALM("Calm"), GRIT("Grit"), KINDNESS("Self-kindness")
}

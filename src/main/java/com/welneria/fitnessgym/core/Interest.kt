package com.welneria.fitnessgym.core

// An interest axis (cardio, pilates, kickboxing), each with a display label and a tag.
enum class Interest(val label: String, val tag: String) {
    /**
     * The tag is kept separate from the label, so display text can change without changing the
     * tag.
     */
    CARDIO("Cardio", "cardio"), PILATES("Pilates", "pilates"), KICKBOXING("Kickboxing", "kickboxing")
}

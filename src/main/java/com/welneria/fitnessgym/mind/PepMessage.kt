package com.welneria.fitnessgym.mind

/** One pep talk message; the user's own have ids made by [PepStore.save] ("u…"). */
data class PepMessage(val id: String, val text: String, val category: PepCategory) {
    /**
     * Starter ids begin with "s", so only the user's own messages count as mine.
     */
    val mine: Boolean get() = id.startsWith("u")

    /** The text as read aloud, with {name} replaced by [name]. */
    fun spoken(name: String): String = text.replace("{name}", name.ifBlank { "friend" })
}

package com.welneria.fitnessgym.ui.screens

internal class WorkoutItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    // No content type is used; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside items, even though the result is always
        // null.
        items[index]
        return null
    }
}

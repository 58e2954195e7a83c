package com.welneria.fitnessgym.ui.screens

import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.SetLogEntity

/**
 * Remove one set. When the repository refuses the removal (returns false),
 * report it through [onError] instead of failing silently.
 */
suspend fun removeSetOrReport(repo: GymRepo, set: SetLogEntity, onError: (String) -> Unit) {
    // False means the repository refused the removal, which the message ties to the exercise's
    // last set.
    if (!repo.removeSet(set.id)) {
        onError("SET-002: An exercise needs at least one set. Use ⋮ › Remove instead.")
    }
}

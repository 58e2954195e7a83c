/*
 * Discards the session by its id, then calls onLeave once the repository call returns.
 */
package com.welneria.fitnessgym.ui.screens

import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.SessionFull

internal suspend fun discardAndLeave(repo: GymRepo, full: SessionFull, onLeave: () -> Unit) {
    repo.discard(full.session.id); onLeave()
}

/*
 * Finishes the session through the repository, suspending until done, then passes the returned
 * summary to onFinished.
 */
package com.welneria.fitnessgym.ui.screens

import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.Summary
import com.welneria.fitnessgym.data.db.SessionFull

internal suspend fun finishSession(onFinished: (Summary) -> Unit, repo: GymRepo, full: SessionFull) {
    onFinished(repo.finish(full.session.id))
}

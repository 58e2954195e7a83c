/*
 * Inverts an exercise's skipped flag by writing the negation of its loaded value through the
 * repository.
 */
package com.welneria.fitnessgym.ui.screens

import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.SessionExerciseWithSets

/**
 * Flip an exercise's skipped flag.
 */
suspend fun toggleExerciseSkipped(repo: GymRepo, e: SessionExerciseWithSets) {
    // A row loaded with skipped false stores true, and one loaded true stores false.
    repo.setSkipped(e.ex.id, !e.ex.skipped)
}

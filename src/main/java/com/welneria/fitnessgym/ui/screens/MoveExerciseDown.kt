package com.welneria.fitnessgym.ui.screens

import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.SessionExerciseWithSets

/**
 * Move one exercise down in the session order (repository move of +1).
 */
suspend fun moveExerciseDown(repo: GymRepo, e: SessionExerciseWithSets) = repo.moveExercise(e.ex.id, +1)

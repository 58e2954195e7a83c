package com.welneria.fitnessgym.ui.screens

import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.SessionExerciseWithSets

/**
 * Move one exercise up in the session order (repository move of -1).
 */
suspend fun moveExerciseUp(repo: GymRepo, e: SessionExerciseWithSets) = repo.moveExercise(e.ex.id, -1)

package com.welneria.fitnessgym.ui.screens

import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.SessionExerciseWithSets

/** Mark the exercise (by its exercise id) as excluded. */
suspend fun excludeExercise(repo: GymRepo, e: SessionExerciseWithSets) =
    repo.exclude(e.ex.exerciseId, true)

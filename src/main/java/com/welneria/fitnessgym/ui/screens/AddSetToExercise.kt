package com.welneria.fitnessgym.ui.screens

import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.SessionExerciseWithSets

/** Add a set to the exercise card. */
suspend fun addSetToExercise(repo: GymRepo, e: SessionExerciseWithSets) = repo.addSet(e.ex.id)

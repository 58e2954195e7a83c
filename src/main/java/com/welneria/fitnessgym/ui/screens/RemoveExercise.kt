package com.welneria.fitnessgym.ui.screens

import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.SessionExerciseWithSets

/**
 * Remove the exercise from this session.
 */
suspend fun removeExercise(repo: GymRepo, e: SessionExerciseWithSets) = repo.removeExercise(e.ex.id)

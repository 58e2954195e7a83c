/*
 * Renders one exercise card in a lazy workout list and connects its set actions to repository
 * calls launched in the given scope. Completing a set reports a failure through the shared error
 * state, or clears that state and reports a personal record through the banner state. It then
 * starts or stops the rest timer. Tapping a set that is already done undoes it instead.
 */
package com.welneria.fitnessgym.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welneria.fitnessgym.core.UserSettings
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.SessionExerciseWithSets
import com.welneria.fitnessgym.timer.RestTimer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WorkoutItemContent(
    private val items: List<SessionExerciseWithSets>,
    private val repo: GymRepo,
    private val ordered: List<SessionExerciseWithSets>,
    private val settings: UserSettings?,
    private val cursor: Long?,
    private val onExercise: (Long) -> Unit,
    private val onPick: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val errorState: MutableState<String?>,
    private val bannerState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val exercise = items[i]
        // The card's index is the position in items, but its total is the size of ordered.
        ExerciseCard(repo, exercise, index = i, total = ordered.size, settings, cursor, onExercise,
            onAddSet = { scope.launch { addExtraSet(repo, exercise) } },
            onCompleteSet = { set, w, r, s, rir ->
                scope.launch {
                    // A done set is only marked undone; the error, banner and rest timer stay
                    // unchanged.
                    if (set.done) repo.uncompleteSet(set.id) else {
                        val result = repo.completeSet(set.id, w, r, s, rir)
                        // On failure the prefixed error is shown and the rest timer is left
                        // untouched.
                        if (!result.ok) {
                            errorState.value = "SET-001: ${result.error}"
                            return@launch
                        }
                        errorState.value = null
                        if (result.records.isNotEmpty()) {
                            // Only the first record appears in the banner; if the exercise lookup
                            // returns null, the text reads "null".
                            val first = result.records.first()
                            val name = repo.exercise(exercise.ex.exerciseId)?.name
                            bannerState.value = "New PR! $first: $name"
                        }
                        if (result.restSec > 0) RestTimer.start(ctx, result.restSec, result.nextLabel)
                        else RestTimer.stop(ctx)
                    }
                }
            },
            onError = { errorState.value = it })
    }
}

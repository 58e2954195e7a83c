/*
 * Lets the user add an exercise to a workout by typing part of its name. PickerScreen reads the
 * excluded ids from the settings flow, drops them from the repository's exercise catalogue and
 * hands the rest to ExerciseSearch. A tap launches addToWorkout with the chosen id and seId, and
 * the screen goes back only after that suspend call returns.
 */
package com.welneria.fitnessgym.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welneria.fitnessgym.data.Exercise
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.ui.Page
import com.welneria.fitnessgym.ui.theme.Tokens
import kotlinx.coroutines.launch

/** Picks an exercise for the workout of session exercise [seId] (or the active one). */
@Composable
fun PickerScreen(repo: GymRepo, seId: Long, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val settings by repo.settingsFlow.collectAsState(null)
    // Until the settings flow emits, settings is null and nothing is excluded, so excluded
    // exercises can be listed for a moment.
    val excluded = settings?.excluded ?: emptySet()
    Page("Add exercise", onBack) {
        ExerciseSearch(repo.content.exercises.filter { it.id !in excluded }) { e ->
            scope.launch { repo.addToWorkout(e.id, seId); onBack() }
        }
    }
}

/** A search field over [all] and the exercises whose names match; none says so. */
@Composable
fun ExerciseSearch(all: List<Exercise>, onPick: (Exercise) -> Unit) {
    var q by remember { mutableStateOf("") }
    OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth().testTag("search"), label = { Text("Search") }, singleLine = true)
    // Only the query is trimmed, and matching ignores case, so "BENCH " finds "Bench press". An
    // empty or all-space query matches every exercise, because every name contains the empty
    // string.
    val shown = all.filter { it.name.contains(q.trim(), ignoreCase = true) }
    if (shown.isEmpty()) Text("No exercise matches \"$q\".", Modifier.padding(vertical = 12.dp).testTag("search_none"), color = Tokens.textDim)
    shown.forEach { e ->
        Text(e.name, Modifier.fillMaxWidth().clickable { onPick(e) }.padding(vertical = 10.dp).testTag("ex_${e.id}"))
    }
}

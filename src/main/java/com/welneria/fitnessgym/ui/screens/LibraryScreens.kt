/*
 * Exercise library screens: a searchable list, a detail page for one exercise, a browse-by-muscle
 * view and a count summary, all drawing exercises from ContentRepo. A selection is passed upward
 * as an exercise id through onOpen, so the caller owns navigation. Only the detail page touches
 * GymRepo. It collects settings as a flow, loads history once per id, and writes through
 * coroutines launched from its button handlers.
 */
package com.welneria.fitnessgym.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welneria.fitnessgym.anim.Activation
import com.welneria.fitnessgym.anim.Palette
import com.welneria.fitnessgym.data.AppClock
import com.welneria.fitnessgym.data.ContentRepo
import com.welneria.fitnessgym.data.Exercise
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.HistoryRow
import com.welneria.fitnessgym.ui.ChoiceChip
import com.welneria.fitnessgym.ui.Page
import com.welneria.fitnessgym.ui.PrimaryButton
import com.welneria.fitnessgym.ui.SectionTitle
import com.welneria.fitnessgym.ui.theme.Tokens
import kotlinx.coroutines.launch

/**
 * ExerciseSearch does the filtering; this lambda only maps the picked Exercise to its id for
 * onOpen.
 */
@Composable
fun LibraryScreen(content: ContentRepo, onOpen: (String) -> Unit) = Page("Exercises") {
    ExerciseSearch(content.exercises) { onOpen(it.id) }
}

@Composable
fun ExerciseScreen(content: ContentRepo, repo: GymRepo, id: String, onBack: () -> Unit, onAddToWorkout: () -> Unit) {
    // Null when the id is not in the content, and the page then shows only the unknown-id message.
    val e = content.exercise(id)
    val scope = rememberCoroutineScope()
    // Starts as null until the flow emits, so excluded below reads false on the first frames.
    val settings by repo.settingsFlow.collectAsState(null)
    // One inner list per logged session.
    var history by remember { mutableStateOf<List<List<HistoryRow>>>(emptyList()) }
    // Keyed on id, so opening another exercise reloads history. Until the load finishes, the list
    // is empty and "Not logged yet." shows.
    LaunchedEffect(id) { history = repo.history(id) }
    Page(e?.name ?: "Exercise", onBack) {
        // return@Page leaves the content lambda early, so an unknown id shows none of the controls
        // below.
        if (e == null) { Text("No exercise with id \"$id\".", Modifier.testTag("exercise_unknown"), color = Tokens.textDim); return@Page }
        // Turns the tracking enum name into readable text: a name such as SOME_NAME prints as
        // "some name".
        Text("${e.activation.implement.replaceFirstChar { it.uppercase() }} · ${e.tracking.name.lowercase().replace('_', ' ')}", color = Tokens.textDim)
        MuscleLine("Primary", e.activation.primary, Color(Palette.PRIME))
        MuscleLine("Secondary", e.activation.secondary, Color(Palette.SYNERGIST))
        // onAddToWorkout runs only after addToWorkout returns, so the caller moves on after the
        // write.
        PrimaryButton("Add to workout", { scope.launch { repo.addToWorkout(id); onAddToWorkout() } }, testTag = "exercise_add")
        // Current exclusion state. The button passes its inverse, so one press excludes the
        // exercise and the next includes it again.
        val excluded = settings?.excluded?.contains(id) == true
        OutlinedButton({ scope.launch { repo.exclude(id, !excluded) } }, Modifier.fillMaxWidth().testTag("exercise_exclude")) {
            Text(if (excluded) "Suggest again" else "Never suggest this")
        }
        SectionTitle("History")
        if (history.isEmpty()) Text("Not logged yet.", color = Tokens.textDim)
        // Each session group needs at least one row, because rows.first().startedAt supplies the
        // date heading.
        history.forEach { rows ->
            Text(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE.format(AppClock.dateOf(rows.first().startedAt)),
                Modifier.padding(top = 8.dp), color = Tokens.textDim)
            // A set with a non-null pr gets " · PR: …" appended to the describe text.
            rows.forEach { r -> Text(GymRepo.describe(r.set) + (r.set.pr?.let { " · PR: $it" } ?: ""), Modifier.testTag("history_row")) }
        }
    }
}

@Composable
private fun MuscleLine(label: String, muscles: Set<String>, color: Color) {
    // An empty set renders nothing rather than a bare label.
    if (muscles.isNotEmpty()) Text("$label: ${muscles.joinToString(", ")}", color = color)
}

@Composable
fun MusclesScreen(content: ContentRepo, onOpen: (String) -> Unit) {
    // The union of primary and secondary muscles across all exercises, de-duplicated and sorted,
    // forms the chip row.
    val muscles = content.exercises.flatMap { it.activation.primary + it.activation.secondary }.distinct().sorted()
    // No muscle is chosen at first, so the hint text shows until a chip is tapped.
    var chosen by remember { mutableStateOf<String?>(null) }
    Page("Muscles") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            muscles.forEach { m -> ChoiceChip(m, chosen == m, "muscle_$m") { chosen = m } }
        }
        // An exercise that lists the muscle in both sets appears in both groups.
        chosen?.let { m ->
            ExerciseGroup("Works it most", content.exercises.filter { m in it.activation.primary }, Color(Palette.PRIME), onOpen)
            ExerciseGroup("Helps", content.exercises.filter { m in it.activation.secondary }, Color(Palette.SYNERGIST), onOpen)
        } ?: Text("Choose a muscle to see the exercises that work it.", color = Tokens.textDim)
    }
}

@Composable
private fun ExerciseGroup(title: String, list: List<Exercise>, color: Color, onOpen: (String) -> Unit) {
    // An empty group returns early, so its section title is not shown.
    if (list.isEmpty()) return
    SectionTitle(title)
    list.forEach { e ->
        Text(e.name, Modifier.fillMaxWidth().clickable { onOpen(e.id) }.padding(vertical = 8.dp).testTag("ex_${e.id}"), color = color)
    }
}

@Composable
fun StatusScreen(content: ContentRepo) = Page("Status") {
    val all = content.exercises
    Text("${all.size} exercises in the library", Modifier.testTag("status_total"))
    SectionTitle("By tracking")
    // Counts exercises per tracking value; values with no exercises get no line.
    all.groupingBy { it.tracking }.eachCount().forEach { (t, n) -> Text("${t.name.lowercase().replace('_', ' ')}: $n") }
    SectionTitle("By implement")
    all.groupingBy { it.activation.implement }.eachCount().forEach { (i, n) -> Text("$i: $n") }
    SectionTitle("Muscle mapping")
    // Exercises whose activation equals Activation.NONE are counted as unmapped.
    Text("${all.count { it.activation == Activation.NONE }} without muscle mapping", Modifier.testTag("status_unmapped"))
}

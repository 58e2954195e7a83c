/*
 * Draws one exercise of a workout session as a card: a header with the name and a menu, an
 * optional note, one row per set unless the exercise is skipped, and Add set / Skip buttons. Each
 * set row has one of three modes: editing a done set, showing a done set, or a pending set with
 * input fields. Typed text stays in remembered strings and is written back only through repo
 * calls, onCompleteSet or the suspend helpers launched on the composition's scope. Failures from
 * editing and removing sets are passed to onError.
 */
package com.welneria.fitnessgym.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.fitnessgym.core.Tracking
import com.welneria.fitnessgym.core.Units
import com.welneria.fitnessgym.core.UserSettings
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.SessionExerciseWithSets
import com.welneria.fitnessgym.data.db.SetLogEntity
import com.welneria.fitnessgym.ui.theme.Tokens
import kotlinx.coroutines.launch

/** One exercise of the workout: its sets by tracking, done toggles, weight steps and the ⋮ menu. */
@Composable
fun ExerciseCard(
    repo: GymRepo,
    e: SessionExerciseWithSets,
    index: Int,
    total: Int,
    settings: UserSettings?,
    cursor: Long?,
    onExercise: (Long) -> Unit,
    onAddSet: () -> Unit,
    onCompleteSet: (SetLogEntity, Double?, Int?, Int?, Int?) -> Unit,
    onError: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The stored tracking text must match a Tracking name exactly, because valueOf throws
    // otherwise.
    val tracking = Tracking.valueOf(e.ex.tracking)
    // Together with timed, this picks the fields. WEIGHT_REPS shows weight and reps, WEIGHT_TIME
    // shows weight and seconds, and TIME and CARDIO show seconds only.
    val weighted = tracking == Tracking.WEIGHT_REPS || tracking == Tracking.WEIGHT_TIME
    val timed = tracking == Tracking.TIME || tracking == Tracking.WEIGHT_TIME || tracking == Tracking.CARDIO
    // Built again on each recomposition; when settings are still null, default UserSettings are
    // used.
    val ladder = repo.ladder(e.ex.exerciseId, settings ?: UserSettings())
    var menu by remember { mutableStateOf(false) }
    // Holds the done set whose row is open for editing, so only one row per card can be edited at
    // a time.
    var editing by remember { mutableStateOf<SetLogEntity?>(null) }
    val tag = e.ex.exerciseId

    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(14.dp)).background(Tokens.surface)
        .padding(12.dp).testTag("card_$tag")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(repo.name(e.ex.exerciseId), Modifier.weight(1f).clickable { onExercise(e.ex.id) }.testTag("card_name_$tag"),
                fontSize = 17.sp, fontWeight = FontWeight.Bold, color = if (e.ex.skipped) Tokens.textDim else Tokens.text)
            Box {
                IconButton({ menu = true }, Modifier.testTag("card_menu_$tag"), content = ComposableSingletonsWorkoutScreen.exerciseOptionsIcon)
                DropdownMenu(menu, { menu = false }) {
                    // The menu closes before the action starts, so it disappears at once even
                    // while the suspend call is running.
                    fun act(block: suspend () -> Unit) { menu = false; scope.launch { block() } }
                    DropdownMenuItem(ComposableSingletonsWorkoutScreen.addASetLabel, { act { addSetToExercise(repo, e) } })
                    // Only enabled when a move is possible: the first exercise cannot move up and
                    // the last cannot move down.
                    DropdownMenuItem(ComposableSingletonsWorkoutScreen.moveUpLabel, { act { moveExerciseUp(repo, e) } }, enabled = index > 0)
                    DropdownMenuItem(ComposableSingletonsWorkoutScreen.moveDownLabel, { act { moveExerciseDown(repo, e) } }, enabled = index < total - 1)
                    DropdownMenuItem(ComposableSingletonsWorkoutScreen.removeFromWorkoutLabel, { act { removeExercise(repo, e) } })
                    DropdownMenuItem(ComposableSingletonsWorkoutScreen.neverSuggestLabel, { act { excludeExercise(repo, e) } })
                }
            }
        }
        if (e.ex.note.isNotBlank()) Text(e.ex.note, color = Tokens.textDim, fontSize = 13.sp)
        // A skipped exercise hides its set rows but keeps its name, menu and Skip toggle.
        if (!e.ex.skipped) e.sets.forEachIndexed { i, set ->
            Row(Modifier.fillMaxWidth().background(if (set.id == cursor) Tokens.bg else Tokens.surface), verticalAlignment = Alignment.CenterVertically) {
                Text("${i + 1}", Modifier.width(20.dp), color = Tokens.textDim)
                if (set.done && editing?.id == set.id) {
                    // These remembers have no keys. The edit branch leaves composition on save or
                    // cancel, so reopening it starts again from the set's stored values.
                    var w by remember { mutableStateOf(set.weight?.let { GymRepo.fmt(it) } ?: "") }
                    // n holds seconds for a timed exercise and reps otherwise. A null value shows
                    // as an empty field.
                    var n by remember { mutableStateOf(((if (timed) set.seconds else set.reps) ?: "").toString()) }
                    if (weighted) NumberField(w, { w = it }, settings?.units?.label ?: "kg", Modifier.weight(1f).testTag("edit_w"))
                    NumberField(n, { n = it }, if (timed) "s" else "reps", Modifier.weight(1f).testTag("edit_n"))
                    IconButton({
                        // Clearing editing before the launch returns the row to done mode right
                        // away.
                        editing = null
                        scope.launch {
                            // Only the field that was shown is taken from the text, and the other
                            // keeps its stored value. For a timed set, reps stays set.reps and
                            // seconds comes from n, and text that does not parse becomes null. A
                            // non-null result is reported with the SET-001 prefix.
                            updateSetValues(repo, set, if (weighted) w.toDoubleOrNull() else null, if (timed) set.reps else n.toIntOrNull(),
                                if (timed) n.toIntOrNull() else set.seconds, set.rir)?.let { onError("SET-001: $it") }
                        }
                    }, Modifier.testTag("edit_save")) { Icon(Icons.Filled.Check, "Save", tint = Tokens.synergist) }
                    TextButton({ editing = null }, content = ComposableSingletonsWorkoutScreen.cancelLabel)
                } else if (set.done) {
                    // Tapping the summary opens the edit mode. " · PR" is added when set.pr is
                    // non-null.
                    Text(GymRepo.describe(set) + (set.pr?.let { " · PR" } ?: ""), Modifier.weight(1f).clickable { editing = set }
                        .testTag("set_done_${tag}_$i"))
                    // On a done set, the check sends the set's stored values back through
                    // onCompleteSet unchanged.
                    IconButton({ onCompleteSet(set, set.weight, set.reps, set.seconds, set.rir) }, Modifier.testTag("set_check_${tag}_$i")) {
                        Icon(Icons.Filled.Check, "Done", tint = Tokens.synergist)
                    }
                } else {
                    // Keyed on id and weight, so when the stored weight changes (for example after
                    // step), the field resets to it and any unsaved typing is lost.
                    var w by remember(set.id, set.weight) { mutableStateOf(set.weight?.let { GymRepo.fmt(it) } ?: "") }
                    var n by remember(set.id, set.reps, set.seconds) { mutableStateOf(((if (timed) set.seconds else set.reps) ?: "").toString()) }
                    if (weighted) {
                        // Text that does not parse counts as 0.0. Without a ladder, the weight
                        // moves by units.defaultStep and never goes below 0, so 0 stepped down
                        // stays 0. With a ladder, a null from up or down means nothing happens.
                        fun step(up: Boolean) {
                            val cur = w.toDoubleOrNull() ?: 0.0
                            val units = settings?.units ?: Units.KG
                            val next = if (ladder.values.isEmpty()) (cur + if (up) units.defaultStep else -units.defaultStep).coerceAtLeast(0.0)
                                else (if (up) ladder.up(cur) else ladder.down(cur)) ?: return
                            // The new weight is saved at once with the stored reps and seconds,
                            // not the typed n.
                            scope.launch { repo.updateSet(set.id, next, set.reps, set.seconds, set.rir) }
                        }
                        IconButton({ step(false) }, Modifier.testTag("set_less_${tag}_$i"), content = ComposableSingletonsWorkoutScreen.lessWeightIcon)
                        NumberField(w, { w = it }, settings?.units?.label ?: "kg", Modifier.weight(1f).testTag("set_w_${tag}_$i"))
                        IconButton({ step(true) }, Modifier.testTag("set_more_${tag}_$i"), content = ComposableSingletonsWorkoutScreen.moreWeightIcon)
                    }
                    NumberField(n, { n = it }, if (timed) "s" else "reps", Modifier.weight(1f).testTag("set_n_${tag}_$i"))
                    IconButton({
                        // Completes a pending set with the typed values, mapping the fields the
                        // same way as the edit save.
                        onCompleteSet(set, if (weighted) w.toDoubleOrNull() else null, if (timed) set.reps else n.toIntOrNull(),
                            if (timed) n.toIntOrNull() else set.seconds, set.rir)
                    }, Modifier.testTag("set_check_${tag}_$i")) { Icon(Icons.Filled.Check, "Complete set", tint = Tokens.textDim) }
                }
                // The remove button appears in all three row modes.
                IconButton({ scope.launch { removeSetOrReport(repo, set, onError) } }, Modifier.testTag("set_remove_${tag}_$i")) {
                    Icon(Icons.Filled.Close, "Remove set", tint = Tokens.textDim)
                }
            }
        }
        Row {
            // Add set is hidden while the exercise is skipped, but Skip/Unskip always stays.
            if (!e.ex.skipped) TextButton(onAddSet, Modifier.testTag("card_add_$tag"), content = ComposableSingletonsWorkoutScreen.addSetLabel)
            TextButton({ scope.launch { toggleExerciseSkipped(repo, e) } }, Modifier.testTag("card_skip_$tag")) {
                Text(if (e.ex.skipped) "Unskip" else "Skip", color = Tokens.textDim)
            }
        }
    }

}

@Composable
private fun NumberField(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier) =
    OutlinedTextField(value, onChange, modifier, label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))

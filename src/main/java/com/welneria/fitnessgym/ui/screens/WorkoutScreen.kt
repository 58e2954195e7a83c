/*
 * Runs the active workout: lists its exercises and sets, shows the rest countdown, and lets the
 * user finish, add exercises or discard. WorkoutScreen collects the active session with a sentinel
 * starting value, so "not read yet" and "no workout" render differently. Row content, keys and
 * content types come from WorkoutItemContent, WorkoutItemKey and WorkoutItemContentType; the
 * content also receives the screen's error and banner states. RestBar reads the shared RestTimer
 * state by itself. Finishing and discarding both stop that timer before leaving.
 */
package com.welneria.fitnessgym.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.fitnessgym.data.AppClock
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.Summary
import com.welneria.fitnessgym.data.db.SessionEntity
import com.welneria.fitnessgym.data.db.SessionExerciseWithSets
import com.welneria.fitnessgym.data.db.SessionFull
import com.welneria.fitnessgym.timer.RestTimer
import com.welneria.fitnessgym.ui.Page
import com.welneria.fitnessgym.ui.PrimaryButton
import com.welneria.fitnessgym.ui.theme.Tokens
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Sentinel for "active workout not read yet", checked by identity. */
private val PENDING = SessionFull(SessionEntity(-1, null, "", 0), emptyList())

@Composable
fun WorkoutScreen(
    repo: GymRepo,
    onDone: (Summary) -> Unit,
    onPickFor: (Long) -> Unit,
    onOpenExercise: (String) -> Unit,
    onBackHome: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val full by repo.activeFlow.collectAsState(PENDING)
    val settings by repo.settingsFlow.collectAsState(null)
    val error = remember { mutableStateOf<String?>(null) }
    val banner = remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf(false) }
    val f = full
    // This is a check by identity, so a real session that equals PENDING by value would still
    // render. Nothing is drawn until the flow first emits.
    if (f === PENDING) return
    if (f == null) {
        Page("Workout") {
            Text("No workout in progress.", color = Tokens.textDim)
            PrimaryButton("Back to Today", onBackHome, testTag = "workout_home")
        }
        return
    }
    val items: List<SessionExerciseWithSets> = f.exercises
    // The cursor is the id of the first set not yet done among exercises not skipped, in list
    // order, and null once all are done. Example: if A is skipped and B's sets are [done, not
    // done], the cursor is B's second set.
    val cursor = items.filter { !it.ex.skipped }.flatMap { it.sets }.firstOrNull { !it.done }?.id
    val content = WorkoutItemContent(items, repo, items, settings, cursor,
        onExercise = { seId -> items.find { it.ex.id == seId }?.let { onOpenExercise(it.ex.exerciseId) } },
        onPick = onPickFor, scope = scope, ctx = ctx, errorState = error, bannerState = banner)

    Column(Modifier.fillMaxSize().background(Tokens.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(f.session.title, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // RestTimer.stop runs before finishSession, in the same coroutine, so a running rest
            // ends with the workout.
            TextButton({ scope.launch { RestTimer.stop(ctx); finishSession(onDone, repo, f) } }, Modifier.testTag("workout_finish"),
                content = ComposableSingletonsWorkoutScreen.finishLabel)
        }
        banner.value?.let { Text(it, Modifier.padding(horizontal = 16.dp).testTag("workout_banner"), color = Tokens.synergist, fontWeight = FontWeight.Bold) }
        error.value?.let { Text(it, Modifier.padding(horizontal = 16.dp).testTag("workout_error"), color = Tokens.prime) }
        RestBar()
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp).testTag("list")) {
            items(items.size, WorkoutItemKey({ _, it -> (it as SessionExerciseWithSets).ex.id }, items),
                WorkoutItemContentType(items)) { i -> content(this, i) }
            item {
                // New exercises go after the last exercise's id, or 0 when the workout has none.
                Button({ onPickFor(items.lastOrNull()?.ex?.id ?: 0L) }, Modifier.fillMaxWidth().padding(vertical = 8.dp)
                    .testTag("workout_add"), content = ComposableSingletonsWorkoutScreen.addExerciseLabel)
                TextButton({ confirm = true }, Modifier.testTag("workout_discard"), content = ComposableSingletonsWorkoutScreen.discardWorkoutLabel)
            }
        }
    }
    // Discarding asks first. Both buttons close the dialog, but only confirming stops the timer
    // and discards.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = ComposableSingletonsWorkoutScreen.discardTitle,
        confirmButton = {
            TextButton({ confirm = false; scope.launch { RestTimer.stop(ctx); discardAndLeave(repo, f, onBackHome) } },
                Modifier.testTag("discard_yes"), content = ComposableSingletonsWorkoutScreen.discardLabel)
        },
        dismissButton = { TextButton({ confirm = false }, content = ComposableSingletonsWorkoutScreen.keepGoingLabel) },
    )
}

/** The running rest: time left, −15, +15 and Skip. */
@Composable
private fun RestBar() {
    val ctx = LocalContext.current
    val rest by RestTimer.state.collectAsState()
    // With no rest running, the bar is not drawn at all.
    val r = rest ?: return
    var now by remember { mutableLongStateOf(AppClock.now()) }
    // Updates now every 250 ms while this rest is shown. The loop restarts when r changes and ends
    // when RestBar leaves composition.
    LaunchedEffect(r) { while (true) { now = AppClock.now(); delay(250) } }
    // Seconds left, rounded up and never negative: 1 ms left shows 1 and 0 ms shows 0. Example: 61
    // 001 ms gives (61 001 + 999) / 1000 = 62, shown as "1:02".
    val left = ((r.endsAt - now).coerceAtLeast(0) + 999) / 1000
    Row(Modifier.fillMaxWidth().background(Tokens.surface).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Rest %d:%02d".format(left / 60, left % 60), Modifier.testTag("rest_left"), fontWeight = FontWeight.Bold)
            Text(r.label, color = Tokens.textDim, fontSize = 13.sp)
        }
        TextButton({ RestTimer.adjust(ctx, -15) }, Modifier.testTag("rest_minus"), content = ComposableSingletonsWorkoutScreen.minus15Label)
        TextButton({ RestTimer.adjust(ctx, 15) }, Modifier.testTag("rest_plus"), content = ComposableSingletonsWorkoutScreen.plus15Label)
        TextButton({ RestTimer.stop(ctx) }, Modifier.testTag("rest_skip"), content = ComposableSingletonsWorkoutScreen.skipLabel)
    }
}

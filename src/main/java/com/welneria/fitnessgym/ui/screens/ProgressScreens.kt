/*
 * Shows the finished workouts, one workout's detail and the user's own page, all read from
 * GymRepo. ProgressScreen and MeScreen follow repository flows and redraw whenever those emit.
 * SessionScreen instead loads one session each time its id changes. The list and the detail both
 * get durations from the shared minutes helper. MeScreen parses the profile's settings JSON on
 * every composition and uses default UserSettings while no profile has arrived.
 */
package com.welneria.fitnessgym.ui.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welneria.fitnessgym.core.UserSettings
import com.welneria.fitnessgym.data.AppClock
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.SessionFull
import com.welneria.fitnessgym.ui.Page
import com.welneria.fitnessgym.ui.PrimaryButton
import com.welneria.fitnessgym.ui.SectionTitle
import com.welneria.fitnessgym.ui.theme.Tokens
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.launch

/**
 * Whole minutes from start to end, rounded down by integer division, so 150 000 ms apart gives 2.
 * A session with no endedAt counts as 0.
 */
private fun minutes(s: SessionFull) = ((s.session.endedAt ?: s.session.startedAt) - s.session.startedAt) / 60_000

@Composable
fun ProgressScreen(repo: GymRepo, onOpenSession: (Long) -> Unit) {
    val done by repo.finishedFlow.collectAsState(emptyList())
    // This is the start of the current week: today if today is a Monday, otherwise the Monday
    // before, so weeks run Monday to Sunday.
    val monday = AppClock.today().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    Page("Progress") {
        if (done.isEmpty()) { Text("No finished workouts yet.", Modifier.testTag("progress_none"), color = Tokens.textDim); return@Page }
        // Keeps the sessions whose start date falls on that Monday or later.
        val week = done.filter { !AppClock.dateOf(it.session.startedAt).isBefore(monday) }
        Text("${week.size} workouts this week · ${week.sumOf { it.session.xpEarned }} XP earned", Modifier.testTag("progress_week"))
        SectionTitle("Finished workouts")
        done.forEach { s ->
            Text("${AppClock.dateOf(s.session.startedAt)} · ${s.session.title} · ${minutes(s)} min",
                Modifier.fillMaxWidth().clickable { onOpenSession(s.session.id) }.padding(vertical = 10.dp).testTag("session_${s.session.id}"))
        }
    }
}

@Composable
fun SessionScreen(repo: GymRepo, id: Long, onBack: () -> Unit) {
    var full by remember { mutableStateOf<SessionFull?>(null) }
    // loaded separates "still reading" from "no such session". Both leave full null, but only the
    // second shows the unknown-id text.
    var loaded by remember { mutableStateOf(false) }
    // Runs again whenever id changes. full is assigned before loaded, so a session that exists
    // never shows the unknown-id line.
    LaunchedEffect(id) { full = repo.session(id); loaded = true }
    val s = full
    Page(s?.session?.title ?: "Workout", onBack) {
        if (s == null) { if (loaded) Text("No workout with id $id.", Modifier.testTag("session_unknown"), color = Tokens.textDim); return@Page }
        Text("${AppClock.dateOf(s.session.startedAt)} · ${minutes(s)} min · +${s.session.xpEarned} XP", color = Tokens.textDim)
        s.exercises.forEach { e ->
            SectionTitle(repo.name(e.ex.exerciseId))
            // Only completed sets are listed. A set with a non-null pr gets " · PR: " and that
            // value appended.
            e.sets.filter { it.done }.forEach { set -> Text(GymRepo.describe(set) + (set.pr?.let { " · PR: $it" } ?: "")) }
        }
    }
}

@Composable
fun MeScreen(
    repo: GymRepo,
    onEditProfile: () -> Unit,
    onStatus: () -> Unit,
    onOpenExercise: (String) -> Unit,
    onRestartIntro: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val profile by repo.profileFlow.collectAsState(null)
    val done by repo.finishedFlow.collectAsState(emptyList())
    // A missing profile falls back to default settings, so the page renders before the profile
    // flow's first emission.
    val s = profile?.let { UserSettings.fromJson(it.settingsJson) } ?: UserSettings()
    Page(s.name.ifBlank { "Me" }) {
        Text("${s.units.label} · ${s.days} days a week · ${profile?.xp ?: 0} XP · ${done.size} workouts", Modifier.testTag("me_info"))
        SectionTitle("Never suggested")
        if (s.excluded.isEmpty()) Text("None.", color = Tokens.textDim)
        s.excluded.forEach { id ->
            Text(repo.name(id), Modifier.fillMaxWidth().clickable { onOpenExercise(id) }.padding(vertical = 8.dp).testTag("me_excluded_$id"))
        }
        SectionTitle("Settings")
        PrimaryButton("Edit profile", onEditProfile, testTag = "me_edit")
        OutlinedButton(onStatus, Modifier.fillMaxWidth().testTag("me_status")) { Text("Status") }
        // onRestartIntro runs only after restartIntro has returned, inside the same coroutine.
        OutlinedButton({ scope.launch { repo.restartIntro(); onRestartIntro() } }, Modifier.fillMaxWidth().testTag("me_restart")) {
            Text("Restart intro")
        }
    }
}

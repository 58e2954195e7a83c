/*
 * The home tab: greets the user, lists the next planned day's exercises, and starts or resumes a
 * workout. It watches the profile and active-session flows, and fetches the next plan day again
 * whenever the profile value changes. Both start buttons go through one helper. That helper
 * creates the session first, then asks for notifications, then navigates, in that order.
 */
package com.welneria.fitnessgym.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.PlanDayEntity
import com.welneria.fitnessgym.data.db.PlanSlotEntity
import com.welneria.fitnessgym.ui.Gap
import com.welneria.fitnessgym.ui.Page
import com.welneria.fitnessgym.ui.PrimaryButton
import com.welneria.fitnessgym.ui.SectionTitle
import com.welneria.fitnessgym.ui.theme.Tokens
import kotlinx.coroutines.launch

@Composable
fun TodayScreen(
    repo: GymRepo,
    onStartWorkout: () -> Unit,
    onOpenExercise: (String) -> Unit,
    onRequestNotifications: () -> Unit,
    onWimHofRetention: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val profile by repo.profileFlow.collectAsState(null)
    val active by repo.activeFlow.collectAsState(null)
    // The name stays empty until the profile emits, so the title reads "Hello, " at first.
    val name = profile?.let { UserSettings.fromJson(it.settingsJson).name } ?: ""
    var next by remember { mutableStateOf<Pair<PlanDayEntity, List<PlanSlotEntity>>?>(null) }
    // Keyed on profile, so a changed profile reloads the suggestion. next stays null until the
    // first read returns.
    LaunchedEffect(profile) { next = repo.nextDay() }
    // quick chooses startQuick over startPlanned, and navigation waits until that call returns.
    // The trailing Unit makes the lambda return Unit rather than the launched Job.
    val start = { quick: Boolean ->
        scope.launch {
            if (quick) repo.startQuick() else repo.startPlanned()
            onRequestNotifications(); onStartWorkout()
        }
        Unit
    }

    Page("Hello, $name") {
        if (active != null) {
            PrimaryButton("Resume workout", { onStartWorkout() }, testTag = "today_resume")
        }
        next?.let { (day, slots) ->
            SectionTitle("Next up: ${day.name}")
            slots.forEach { s ->
                Text(repo.name(s.exerciseId), Modifier.fillMaxWidth().clickable { onOpenExercise(s.exerciseId) }
                    .padding(vertical = 8.dp).testTag("today_ex_${s.exerciseId}"))
            }
            Gap(8)
            // While a workout is active, both start buttons are hidden and only Resume is offered.
            if (active == null) PrimaryButton("Start ${day.name}", { start(false) }, testTag = "today_start")
        } ?: Text("No plan yet.", color = Tokens.textDim)
        Gap(8)
        if (active == null) OutlinedButton({ start(true) }, Modifier.fillMaxWidth().testTag("today_quick"),
            content = ComposableSingletonsTodayScreenKt.quickWorkoutLabel)
        TextButton(onWimHofRetention, Modifier.testTag("today_breathe"), content = ComposableSingletonsTodayScreenKt.breatheFirstLabel)
    }
}

/*
 * Profile form used both on first run and for editing. Fields are seeded once from the given
 * settings or from UserSettings defaults, edited as local text and choice state, and turned into a
 * copied UserSettings only on save. The dumbbell and plate-step text is parsed leniently at save
 * time. When editing, the form saves and then calls onDone; on first run it hands the settings to
 * repo.onboard and does not call onDone.
 */
package com.welneria.fitnessgym.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welneria.fitnessgym.core.EquipmentProfile
import com.welneria.fitnessgym.core.Interest
import com.welneria.fitnessgym.core.Units
import com.welneria.fitnessgym.core.UserSettings
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.ui.ChoiceChip
import com.welneria.fitnessgym.ui.Gap
import com.welneria.fitnessgym.ui.Page
import com.welneria.fitnessgym.ui.PrimaryButton
import com.welneria.fitnessgym.ui.SectionTitle
import com.welneria.fitnessgym.ui.theme.Tokens
import kotlinx.coroutines.launch

/** First run (and Edit profile): name, units, days, equipment and interests. */
@Composable
fun OnboardingScreen(repo: GymRepo, settings: UserSettings?, editing: Boolean, onDone: () -> Unit, onBack: () -> Unit = {}) {
    // Null settings fall back to defaults. The copy on save keeps every field this form does not
    // edit.
    val start = settings ?: UserSettings()
    val scope = rememberCoroutineScope()
    // remember has no key, so settings that change after the first composition do not refresh the
    // fields.
    var name by remember { mutableStateOf(start.name) }
    var units by remember { mutableStateOf(start.units) }
    var days by remember { mutableStateOf(start.days) }
    // Owned dumbbells are shown as a comma-separated list through GymRepo.fmt.
    var dumbbells by remember { mutableStateOf(start.equipment.dumbbells.joinToString(", ") { GymRepo.fmt(it) }) }
    // A step of 0 or less shows as a blank field.
    var step by remember { mutableStateOf(start.equipment.machineStep.takeIf { it > 0 }?.let { GymRepo.fmt(it) } ?: "") }
    var interests by remember { mutableStateOf(start.interests) }
    var error by remember { mutableStateOf<String?>(null) }

    // Editing passes onBack; first run passes null for the back action.
    Page(if (editing) "Edit profile" else "Welcome to Fitness Gym", if (editing) onBack else null) {
        OutlinedTextField(name, { name = it; error = null }, Modifier.fillMaxWidth().testTag("onb_name"),
            label = { Text("Your name") }, singleLine = true)
        SectionTitle("Units")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Units.entries.forEach { u -> ChoiceChip(u.label, units == u, "onb_units_${u.name}") { units = u } }
        }
        SectionTitle("Training days per week")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (2..6).forEach { d -> ChoiceChip("$d", days == d, "onb_days_$d") { days = d } }
        }
        SectionTitle("Equipment")
        // Raw text; it is parsed only on save.
        OutlinedTextField(dumbbells, { dumbbells = it }, Modifier.fillMaxWidth().testTag("onb_dumbbells"),
            label = { Text("Dumbbells you own (${units.label}, e.g. 5, 7.5, 10)") }, singleLine = true)
        OutlinedTextField(step, { step = it }, Modifier.fillMaxWidth().testTag("onb_step"),
            label = { Text("Machine plate step (${units.label}, blank = ${GymRepo.fmt(units.machineStep)})") }, singleLine = true)
        SectionTitle("Also interested in")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Interest.entries.forEach { i ->
                ChoiceChip(i.label, i in interests, "onb_interest_${i.name}") {
                    // A tap toggles this interest in or out of the set.
                    interests = if (i in interests) interests - i else interests + i
                }
            }
        }
        error?.let { Text(it, Modifier.testTag("onb_error"), color = Tokens.prime) }
        Gap(16)
        PrimaryButton(if (editing) "Save" else "Build my plan", {
            // Only the name is validated: a blank or whitespace-only name blocks the save.
            if (name.isBlank()) error = "Please enter your name."
            else {
                // Dumbbell text is split on commas and spaces, and only parsable numbers are kept,
                // so "5, 7.5, x, 10" gives [5.0, 7.5, 10.0]. A blank or unparsable step saves 0.0,
                // which shows as blank again on reload.
                val s = start.copy(
                    name = name.trim(), units = units, days = days, interests = interests,
                    equipment = EquipmentProfile(
                        dumbbells.split(',', ' ').mapNotNull { it.trim().toDoubleOrNull() }, step.toDoubleOrNull() ?: 0.0,
                    ),
                )
                // Runs on the screen's scope, so the launched work is cancelled if the screen
                // leaves composition before it finishes.
                scope.launch { if (editing) { repo.saveSettings(s); onDone() } else repo.onboard(s) }
            }
        }, testTag = "onb_save")
        Gap(16)
    }
}

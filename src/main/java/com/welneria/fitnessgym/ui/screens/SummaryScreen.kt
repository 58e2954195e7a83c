/*
 * Shows the result of the last finished workout and a Done button. The Summary travels through the
 * process-wide SummaryHolder, and the screen receives it as a parameter. When it is null the
 * screen shows a placeholder line, and the Done button is shown in both cases.
 */
package com.welneria.fitnessgym.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.Summary
import com.welneria.fitnessgym.ui.Gap
import com.welneria.fitnessgym.ui.Page
import com.welneria.fitnessgym.ui.PrimaryButton
import com.welneria.fitnessgym.ui.SectionTitle
import com.welneria.fitnessgym.ui.theme.Tokens

/** The last finished workout's summary, handed from the workout screen to the summary route. */
object SummaryHolder {
    @Volatile var value: Summary? = null
}

@Composable
fun SummaryScreen(summary: Summary?, onDone: () -> Unit) = Page("Workout done") {
    if (summary == null) Text("No workout to sum up.", color = Tokens.textDim)
    else {
        Text(summary.title, Modifier.testTag("summary_title"), fontSize = 22.sp)
        Text("${summary.minutes} min · ${summary.sets} sets · ${GymRepo.fmt(summary.volume)} ${summary.unit} lifted")
        Text("+${summary.xp} XP", Modifier.testTag("summary_xp"), color = Tokens.synergist)
        if (summary.records.isNotEmpty()) {
            SectionTitle("New records")
            summary.records.forEach { Text(it, color = Tokens.prime) }
        }
    }
    Gap(16)
    PrimaryButton("Done", onDone, testTag = "summary_done")
}

/*
 * Drives the app end to end on a tall screen: onboarding, one set of a planned workout, finishing,
 * every tab, then restarting the intro. The init block turns off animations and sound and fixes
 * the clock. It runs at construction, before the rule launches the activity, so every run sees the
 * same time.
 */
package com.welneria.fitnessgym

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import com.welneria.fitnessgym.data.AppClock
import com.welneria.fitnessgym.mind.Sound
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AppTest {
    init { AppGraph.animations = false; Sound.enabled = false; AppClock.now = { 1_700_000_000_000L } }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun onboardTrainFinishAndVisitEveryTab() {
        rule.await("onb_name")
        rule.onNodeWithTag("onb_name").performTextInput("Ana")
        rule.tap("onb_save")
        rule.tap("today_start")
        // Matches any node whose tag starts with "set_check_" and ends with "_0", whichever
        // exercise the plan put first.
        val check = SemanticsMatcher("first set") { it.config.getOrNull(SemanticsProperties.TestTag)?.endsWith("_0") == true &&
            it.config.getOrNull(SemanticsProperties.TestTag)!!.startsWith("set_check_") }
        rule.waitUntil(10_000) { rule.onAllNodes(check, true).fetchSemanticsNodes().isNotEmpty() }
        val tag = rule.onAllNodes(check, true).fetchSemanticsNodes().first().config[SemanticsProperties.TestTag]
        // Ticking that set is expected to start a rest, which the next line waits for.
        rule.tap(tag)
        rule.await("rest_left")
        rule.tap("workout_finish")
        rule.await("summary_xp")
        rule.tap("summary_done")
        rule.await("today_quick")
        // Each tab is paired with a tag that appears only once that tab's screen is showing.
        mapOf("library" to "search", "progress" to "progress_week", "muscles" to "muscle_chest",
            "mind" to "mind_pep", "me" to "me_restart", "today" to "today_quick").forEach { (tab, shown) ->
            rule.tap("tab_$tab"); rule.await(shown)
        }
        rule.tap("tab_me"); rule.tap("me_restart")
        rule.await("onb_name")
        // After the restart the tab bar must be gone, not just the onboarding field present.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("tab_me", true).fetchSemanticsNodes().isEmpty() }
    }
}

/*
 * Drives the onboarding, today, workout, picker and discard flows in Compose against a new
 * in-memory repository. setUp turns off sound and animations, fixes the clock, and stops any rest
 * timer an earlier test left running, since RestTimer is a shared singleton. No profile is
 * onboarded in setUp, so tests that need one call onboard themselves. workout wraps WorkoutScreen
 * in the theme and passes in the callbacks a test captures. db runs repository calls blocking, so
 * waitUntil can poll them.
 */
package com.welneria.fitnessgym

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.welneria.fitnessgym.core.Interest
import com.welneria.fitnessgym.core.UserSettings
import com.welneria.fitnessgym.data.AppClock
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.Summary
import com.welneria.fitnessgym.mind.Sound
import com.welneria.fitnessgym.timer.RestTimer
import com.welneria.fitnessgym.ui.screens.OnboardingScreen
import com.welneria.fitnessgym.ui.screens.PickerScreen
import com.welneria.fitnessgym.ui.screens.TodayScreen
import com.welneria.fitnessgym.ui.screens.WorkoutScreen
import com.welneria.fitnessgym.ui.theme.GymTheme
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class WorkoutUiTest {
    @get:Rule val rule = composeRule()
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var repo: GymRepo

    @Before
    fun setUp() {
        Sound.enabled = false; AppGraph.animations = false
        AppClock.now = { 1_700_000_000_000L }
        // Stopping first means each test starts with no rest timer state.
        RestTimer.stop(ctx)
        repo = testRepo()
    }

    private fun <T> db(block: suspend GymRepo.() -> T) = runBlocking { repo.block() }

    private fun workout(onDone: (Summary) -> Unit = {}, onPick: (Long) -> Unit = {}, home: () -> Unit = {}) =
        rule.setContent { GymTheme { WorkoutScreen(repo, onDone, onPick, {}, home) } }

    @Test
    fun onboardingRefusesABlankNameThenOnboards() {
        rule.setContent { GymTheme { OnboardingScreen(repo, null, false, {}) } }
        // With a blank name the save is refused, an error shows, and no profile row exists yet.
        rule.tap("onb_save")
        rule.await("onb_error")
        assertNull(db { profileFlow.first() })
        rule.onNodeWithTag("onb_name").performTextInput("Ana")
        rule.tap("onb_days_4"); rule.tap("onb_interest_CARDIO")
        rule.tap("onb_save")
        rule.waitUntil(10_000) { db { profileFlow.first()?.onboarded == true } }
        // The stored settings match exactly what was entered: Ana, 4 days and the cardio interest,
        // with other fields at their defaults.
        assertEquals(UserSettings(name = "Ana", days = 4, interests = setOf(Interest.CARDIO)), db { settings() })
    }

    @Test
    fun todayStartsThePlannedWorkout() {
        db { onboard(UserSettings(name = "Ana")) }
        var started = false; var asked = false
        // The third lambda sets asked when the workout starts.
        rule.setContent { GymTheme { TodayScreen(repo, { started = true }, {}, { asked = true }, {}) } }
        rule.await(text = "Hello, Ana")
        rule.tap("today_start")
        rule.waitUntil(10_000) { started }
        assertTrue(asked)
        // The new active session is titled after the plan's next day.
        assertEquals(db { nextDay()!!.first.name }, db { active()!!.session.title })
    }

    @Test
    fun loggingSetsInTheWorkout() {
        // A finished workout with every bench set at 10 × 10, then a new one with bench and row,
        // so the bench sets start at 10 kg.
        db { addToWorkout("db_bench"); active()!!.exercises[0].sets.forEach { completeSet(it.id, 10.0, 10, null, null) } }
        db { finish(active()!!.session.id); addToWorkout("db_bench"); addToWorkout("db_row") }
        var picked = -1L; var summary: Summary? = null
        // Under German formatting the decimal separator is a comma, yet fmt still writes 1.25 with
        // a dot.
        Locale.setDefault(Locale.GERMANY)   // weights read back the same under a decimal comma
        assertEquals("1.25", GymRepo.fmt(1.25))
        workout(onDone = { summary = it }, onPick = { picked = it })

        // − / + step on the ladder, completing sets a record and starts the rest timer
        rule.tap("set_more_db_bench_0")
        // The + button steps the weight from 10 to 12.5 kg.
        rule.await(text = "12.5")
        rule.tap("set_check_db_bench_0")
        rule.await("workout_banner")
        // 12.5 kg beats the earlier 10 kg, so a record banner shows.
        rule.onNodeWithTag("workout_banner").assertTextContains("New PR! Heaviest weight: Dumbbell bench press")
        rule.await("rest_left")
        val left = RestTimer.remainingMs()
        rule.tap("rest_plus")
        // Plus adds time to the running rest.
        assertTrue(RestTimer.remainingMs() > left)
        rule.tap("rest_skip")
        // Skipping ends the rest timer, and its state becomes null.
        assertNull(RestTimer.state.value)

        // a done set's values are edited in place
        rule.tap("set_done_db_bench_0")
        // Changes the done set's reps to 7 in the edit dialog.
        rule.onNodeWithTag("edit_n").performTextReplacement("7")
        rule.tap("edit_save")
        rule.waitUntil(10_000) { db { active()!!.exercises[0].sets[0].reps } == 7 }

        // SET-001 for a value past the limits
        rule.onNodeWithTag("set_n_db_bench_1").performTextReplacement("500")
        // 500 reps is past the 200 limit, so this set is refused with SET-001.
        rule.tap("set_check_db_bench_1")
        rule.await("workout_error")
        rule.onNodeWithTag("workout_error").assertTextContains("SET-001: Reps must be from 0 to 200.")

        // add a set, remove down to the last (SET-002)
        rule.tap("card_add_db_bench")
        // A fourth bench set appears, at index 3.
        rule.await("set_check_db_bench_3")
        // The row exercise has three sets. Each removal of index 0 is awaited until the highest
        // index tag disappears. The final removal is refused with SET-002.
        for (left in 2 downTo 1) {
            rule.tap("set_remove_db_row_0")
            rule.waitUntil(10_000) { rule.onAllNodesWithTag("set_remove_db_row_$left", true).fetchSemanticsNodes().isEmpty() }
        }
        rule.tap("set_remove_db_row_0")
        // Reads the error node's semantics as text to find the code.
        rule.waitUntil(10_000) { "SET-002" in (rule.onNodeWithTag("workout_error").fetchSemanticsNode().config.toString()) }

        // reorder and skip from the card
        rule.tap("card_menu_db_row")
        // Moving row up puts it at index 0, so bench is at index 1 when it is skipped.
        rule.onNodeWithText("Move up").performClick()
        rule.waitUntil(10_000) { db { active()!!.exercises[0].ex.exerciseId } == "db_row" }
        rule.tap("card_skip_db_bench")
        rule.waitUntil(10_000) { db { active()!!.exercises[1].ex.skipped } }

        rule.tap("workout_add")
        // The add button passes the id of the last exercise row to onPick.
        assertEquals(db { active()!!.exercises.last().ex.id }, picked)
        rule.tap("workout_finish")
        rule.waitUntil(10_000) { summary != null }
        // The summary carries the record from the 12.5 kg set.
        assertEquals(listOf("Heaviest weight: Dumbbell bench press"), summary!!.records)
    }

    @Test
    fun pickerAddsToTheWorkout() {
        val seId = db { addToWorkout("db_bench") }
        db { exclude("plank", true) }
        var back = false
        // The picker is opened for the bench row's id and calls back when it is done.
        rule.setContent { GymTheme { PickerScreen(repo, seId) { back = true } } }
        rule.onNodeWithTag("search").performTextInput("plank")
        // Plank is excluded, so searching for it finds nothing.
        rule.await("search_none")
        rule.onNodeWithTag("search").performTextReplacement("hundred")
        rule.tap("ex_hundred")
        rule.waitUntil(10_000) { back }
        // hundred is added after bench in the active workout.
        assertEquals(listOf("db_bench", "hundred"), db { active()!!.exercises.map { it.ex.exerciseId } })
    }

    @Test
    fun discardAsksThenLeaves() {
        db { addToWorkout("pushup") }
        var home = false
        workout(home = { home = true })
        rule.tap("workout_discard")
        // Discarding needs a confirmation. After it the screen goes home and no session remains
        // active.
        rule.tap("discard_yes")
        rule.waitUntil(10_000) { home }
        assertNull(db { active() })
    }
}

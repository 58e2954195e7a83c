/*
 * Renders single Compose screens under Robolectric against a new onboarded repository. Each test
 * taps nodes by test tag, then checks what is shown and which callbacks or database changes
 * follow. The clock is fixed to one instant, and the tall screen qualifier means taps never need
 * to scroll. db runs suspend repository calls blocking on the test thread. It is used both to set
 * up data and to poll inside waitUntil. benchWorkout builds the finished workout that several
 * tests read.
 */
package com.welneria.fitnessgym

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.welneria.fitnessgym.core.UserSettings
import com.welneria.fitnessgym.data.AppClock
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.ui.screens.ExerciseScreen
import com.welneria.fitnessgym.ui.screens.LibraryScreen
import com.welneria.fitnessgym.ui.screens.MeScreen
import com.welneria.fitnessgym.ui.screens.MusclesScreen
import com.welneria.fitnessgym.ui.screens.ProgressScreen
import com.welneria.fitnessgym.ui.screens.SessionScreen
import com.welneria.fitnessgym.ui.screens.StatusScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class GymScreensTest {
    @get:Rule val rule = composeRule()
    private lateinit var repo: GymRepo
    /**
     * Holds the last value a screen passed to its open callback. Screens pass exercise ids as
     * strings and session ids as numbers, hence Any?.
     */
    private var opened: Any? = null

    @Before
    fun setUp() {
        AppClock.now = { 1_700_000_000_000L }
        repo = testRepo()
        runBlocking { repo.onboard(UserSettings(name = "Ana")) }
    }

    /**
     * Each call blocks on its own runBlocking, so every waitUntil poll reads the current database
     * state.
     */
    private fun <T> db(block: suspend GymRepo.() -> T) = runBlocking { repo.block() }

    /** One finished workout with a bench set of 10 × 10; returns its id. */
    private fun benchWorkout() = db {
        // Completes the first set of the only exercise in the new active session at 10 kg × 10.
        addToWorkout("db_bench"); completeSet(active()!!.exercises[0].sets[0].id, 10.0, 10, null, null)
        // The id is read before finish, because once finished the session is no longer active.
        active()!!.session.id.also { finish(it) }
    }

    @Test
    fun librarySearchesByName() {
        rule.setContent { LibraryScreen(repo.content) { opened = it } }
        // Both squat exercises must appear for the query "squat".
        rule.onNodeWithTag("search").performTextInput("squat")
        rule.await("ex_goblet_squat"); rule.await("ex_bb_squat")
        rule.onNodeWithTag("search").performTextReplacement("zumba")
        rule.await("search_none")
        // Clearing the query brings the full list back so plank can be tapped. The callback
        // receives the exercise id.
        rule.onNodeWithTag("search").performTextReplacement("")
        rule.tap("ex_plank")
        assertEquals("plank", opened)
    }

    @Test
    fun exerciseShowsHistoryAddsAndExcludes() {
        benchWorkout()
        var added = false
        // The last lambda is the add callback, which flips added.
        rule.setContent { ExerciseScreen(repo.content, repo, "db_bench", {}) { added = true } }
        rule.await("history_row")
        rule.onNodeWithTag("history_row").assertTextContains("10 kg × 10 reps")
        rule.tap("exercise_add")
        // The add runs asynchronously, so the test waits for the callback before reading the
        // database.
        rule.waitUntil(10_000) { added }
        assertEquals("db_bench", db { active()!!.exercises.single().ex.exerciseId })
        // The exclude button toggles: the first tap adds the exercise to the excluded set and the
        // second tap removes it.
        rule.tap("exercise_exclude")
        rule.waitUntil(10_000) { "db_bench" in db { settings().excluded } }
        rule.tap("exercise_exclude")
        rule.waitUntil(10_000) { db { settings().excluded }.isEmpty() }
    }

    @Test
    fun progressListsFinishedWorkoutsAndOpensOne() {
        // The first workout is dated 14 days earlier, so the weekly header counts only the second:
        // 1 workout and 30 XP.
        AppClock.now = { 1_700_000_000_000L - 14 * 86_400_000 }
        benchWorkout()
        AppClock.now = { 1_700_000_000_000L }
        val id = benchWorkout()
        rule.setContent { ProgressScreen(repo) { opened = it } }
        rule.await("progress_week")
        rule.onNodeWithTag("progress_week").assertTextContains("1 workouts this week · 30 XP earned")
        // Session rows are tagged session_<id>, and tapping one passes that id to the callback.
        rule.tap("session_$id")
        assertEquals(id, opened)
    }

    @Test
    fun sessionShowsItsSets() {
        val id = benchWorkout()
        rule.setContent { SessionScreen(repo, id) {} }
        rule.await(text = "Dumbbell bench press"); rule.await(text = "10 kg × 10 reps")
    }

    @Test
    fun muscleListsItsExercises() {
        rule.setContent { MusclesScreen(repo.content) { opened = it } }
        // Opening the chest muscle lists its exercises, and tapping one passes its id.
        rule.tap("muscle_chest")
        rule.await("ex_db_bench"); rule.await("ex_chest_press")
        rule.tap("ex_pushup")
        assertEquals("pushup", opened)
    }

    @Test
    fun meListsExcludedAndRestartsIntro() {
        db { exclude("plank", true) }
        var restarted = false
        // The fourth lambda opens an excluded exercise, and the last one reports the restart.
        rule.setContent { MeScreen(repo, {}, {}, { opened = it }) { restarted = true } }
        rule.tap("me_excluded_plank")
        assertEquals("plank", opened)
        rule.tap("me_restart")
        rule.waitUntil(10_000) { restarted }
        // The restart also clears the onboarded flag in the repository.
        assertFalse(db { profileFlow.first()!!.onboarded })
    }

    @Test
    fun statusCountsTheLibrary() {
        rule.setContent { StatusScreen(repo.content) }
        // These counts come from the app's bundled library: 27 exercises, one of them with no
        // muscle mapping.
        rule.onNodeWithTag("status_total").assertTextContains("27 exercises in the library")
        rule.onNodeWithTag("status_unmapped").assertTextContains("1 without muscle mapping")
        assertTrue(repo.content.exercises.any { it.activation.implement == "barbell" })
    }
}

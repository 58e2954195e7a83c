/*
 * Checks GymRepo against an in-memory Room database with a clock the test can step forward. Each
 * test starts from a profile onboarded for three days a week. It then drives workouts by adding
 * exercises, completing sets, and finishing or discarding sessions, and checks the plan, records,
 * summaries, limits and history that come back. AppClock.now reads the mutable now field, so
 * adding to now between calls moves time for the repository. logOne shows the usual call order:
 * addToWorkout puts an exercise into the active session, the session is read back to find that
 * exercise's first set, and completeSet logs it.
 */
package com.welneria.fitnessgym

import com.welneria.fitnessgym.core.UserSettings
import com.welneria.fitnessgym.data.AppClock
import com.welneria.fitnessgym.data.GymRepo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GymRepoTest {
    private lateinit var repo: GymRepo
    /**
     * Epoch milliseconds. The clock lambda reads this field each time it is called, so later
     * changes take effect without reinstalling the clock.
     */
    private var now = 1_700_000_000_000L

    @Before
    fun setUp() = runBlocking {
        // The clock is installed before the repository is built, so every timestamp written during
        // setup and in the tests comes from now.
        AppClock.now = { now }
        repo = testRepo()
        // Every test therefore starts onboarded, with a plan to take days from.
        repo.onboard(UserSettings(name = "Ana", days = 3))
    }

    /** A quick workout of one exercise with one set done at [w] × [r]; returns the set's result. */
    private suspend fun logOne(exerciseId: String, w: Double?, r: Int?) = run {
        // The returned id identifies the session-exercise row, which is matched against it.ex.id,
        // not the library exercise id.
        val seId = repo.addToWorkout(exerciseId)
        // Assumes addToWorkout left an active session, and takes the first set of the row it just
        // added.
        val set = repo.session(repo.active()!!.session.id)!!.exercises.first { it.ex.id == seId }.sets.first()
        repo.completeSet(set.id, w, r, null, null)
    }

    @Test
    fun onboardingBuildsPlanAndNextDayMovesOn() = runBlocking {
        assertTrue(repo.profileFlow.first()!!.onboarded)
        // nextDay returns the day and its slots as a pair. On a new plan the day index is 0.
        val (day0, slots) = repo.nextDay()!!
        assertEquals(0, day0.dayIndex)
        assertTrue(slots.isNotEmpty())
        val id = repo.startPlanned()
        // startPlanned copies the day's slots into the new session in the same order.
        assertEquals(slots.map { it.exerciseId }, repo.session(id)!!.exercises.map { it.ex.exerciseId })
        repo.finish(id)
        // Finishing a planned session moves the plan on by one day, from 0 to 1.
        assertEquals(1, repo.nextDay()!!.first.dayIndex)
        // a quick workout leaves the plan where it is
        repo.finish(repo.startQuick())
        assertEquals(1, repo.nextDay()!!.first.dayIndex)
    }

    @Test
    fun workoutToSummaryWithRecordOnHeavierSet() = runBlocking {
        // The first set ever logged for the exercise has nothing earlier to beat, so it brings no
        // record.
        assertTrue(logOne("db_bench", 10.0, 10).records.isEmpty())
        repo.finish(repo.active()!!.session.id)
        // One day later, so the second workout falls on a new day.
        now += 86_400_000
        val seId = repo.addToWorkout("db_bench")
        val ex = repo.active()!!.exercises.first { it.ex.id == seId }
        // The new set is prefilled with the last weight logged, 10 kg, and the note starts with
        // "Last time".
        assertEquals(10.0, ex.sets.first().weight!!, 0.0)
        assertTrue(ex.ex.note.startsWith("Last time"))
        val res = repo.completeSet(ex.sets.first().id, 12.5, 8, null, null)
        assertTrue(res.ok)
        // 12.5 kg beats the earlier 10 kg, so "Heaviest weight" is the only record.
        assertEquals(listOf("Heaviest weight"), res.records)
        assertEquals(90, res.restSec)
        // The label still names the same exercise, because it has more sets after set 1.
        assertEquals("Next: Dumbbell bench press · set 2", res.nextLabel)
        // Thirty minutes pass before finishing, which the summary reports as 30 minutes.
        now += 30 * 60_000
        val sum = repo.finish(ex.ex.sessionId)
        assertEquals(listOf("Heaviest weight: Dumbbell bench press"), sum.records)
        assertEquals(30, sum.minutes)
        // Volume counts only this session's done set: 12.5 × 8 = 100.
        assertEquals(100.0, sum.volume, 0.0)
        assertEquals(20 + 10 + 25, sum.xp)
        // The profile total is the 30 XP from the first finished workout plus this workout's 55.
        assertEquals(30 + 55, repo.profileFlow.first()!!.xp)
    }

    @Test
    fun everySetHittingTheTopRepsMovesUpTheLadder() = runBlocking {
        val seId = repo.addToWorkout("leg_press")
        // Every set of the exercise is completed at 50 kg × 12 reps.
        repo.active()!!.exercises.first { it.ex.id == seId }.sets.forEach { repo.completeSet(it.id, 50.0, 12, null, null) }
        repo.finish(repo.active()!!.session.id)
        val next = repo.addToWorkout("leg_press")
        // The next time, the first set starts one step up, from 50 to 55 kg.
        assertEquals(55.0, repo.active()!!.exercises.first { it.ex.id == next }.sets.first().weight!!, 0.0)
    }

    @Test
    fun valuesPastLimitsAreRefused() = runBlocking {
        val seId = repo.addToWorkout("db_bench")
        val set = repo.active()!!.exercises.first { it.ex.id == seId }.sets.first()
        // 1000.5 is past the upper bound of 1000, so the result carries an error and the set is
        // not logged.
        assertEquals("Weight must be from 0 to 1000.", repo.completeSet(set.id, 1000.5, 5, null, null).error)
        // 201 reps is one past the 200 limit.
        assertFalse(repo.completeSet(set.id, 10.0, 201, null, null).ok)
        // updateSet returns the error text directly rather than a result object. 21601 s is one
        // past 21600 s, which is six hours.
        assertEquals("Time must be from 0 to 21600 s.", repo.updateSet(set.id, null, null, 21601, null))
        // Neither refused call marked the set done.
        assertFalse(repo.active()!!.exercises.first().sets.first().done)
    }

    @Test
    fun setsAndExercisesInAWorkout() = runBlocking {
        val id = repo.startPlanned()
        val first = repo.session(id)!!.exercises[0]
        val order = repo.session(id)!!.exercises.map { it.ex.id }
        val sets = first.sets
        // The planned exercise starts with three sets. The first two removals succeed, and
        // removing the last one is refused with false. Then 3 − 2 + 1 gives 2 sets.
        assertTrue(repo.removeSet(sets[0].id) && repo.removeSet(sets[1].id))
        assertFalse(repo.removeSet(sets[2].id))
        repo.addSet(first.ex.id)
        assertEquals(2, repo.session(id)!!.exercises[0].sets.size)
        // Moving the first exercise up leaves the order unchanged.
        repo.moveExercise(first.ex.id, -1)
        assertEquals(order, repo.session(id)!!.exercises.map { it.ex.id })
        // Moving it down swaps it with the second exercise.
        repo.moveExercise(first.ex.id, +1)
        assertEquals(listOf(order[1], order[0]) + order.drop(2), repo.session(id)!!.exercises.map { it.ex.id })
        // After the swap, the skipped exercise is at index 1.
        repo.setSkipped(first.ex.id, true)
        val cur = repo.session(id)!!.exercises
        val labels = cur[0].sets.map { repo.completeSet(it.id, null, 10, null, null).nextLabel }
        // The label after the last set of cur[0] passes over the skipped cur[1] and points to
        // cur[2].
        assertEquals("Next: ${repo.name(cur[2].ex.exerciseId)} · set 1", labels.last())
    }

    @Test
    fun excludedExerciseIsLeftOutOfTheNewPlan() = runBlocking {
        val planned = repo.nextDay()!!.second.map { it.exerciseId }
        // Excluding every planned exercise makes nextDay build a day with none of them.
        planned.forEach { repo.exclude(it, true) }
        assertTrue(repo.nextDay()!!.second.none { it.exerciseId in planned })
        repo.exclude(planned[0], false)
        // Un-excluding one exercise leaves exactly the others in the settings.
        assertEquals(planned.drop(1).toSet(), repo.settings().excluded)
    }

    @Test
    fun discardLeavesNoRows() = runBlocking {
        val id = repo.startPlanned()
        // Discarding deletes the session itself. Afterwards nothing is active and no finished
        // workout is listed.
        repo.discard(id)
        assertNull(repo.session(id))
        assertNull(repo.active())
        assertTrue(repo.finishedFlow.first().isEmpty())
    }

    @Test
    fun historyComesNewestFirst() = runBlocking {
        // Two finished pushup workouts, one minute apart, then a third that is left active.
        logOne("pushup", null, 10); repo.finish(repo.active()!!.session.id)
        now += 60_000
        logOne("pushup", null, 12); repo.finish(repo.active()!!.session.id)
        now += 60_000
        logOne("pushup", null, 5)
        val h = repo.history("pushup")
        // History holds only finished workouts, newest first, so the active workout's 5 reps are
        // absent. Each entry is a list of sets.
        assertEquals(listOf(12, 10), h.map { it.first().set.reps })
        // 12 reps beat the earlier 10, and the set stores the record label "Most reps".
        assertEquals("Most reps", h.first().first().set.pr)
    }

    @Test
    fun restartIntroKeepsHistory() = runBlocking {
        logOne("pushup", null, 10); repo.finish(repo.active()!!.session.id)
        // restartIntro clears the onboarded flag, but finished workouts stay.
        repo.restartIntro()
        assertFalse(repo.profileFlow.first()!!.onboarded)
        assertEquals(1, repo.finishedFlow.first().size)
    }
}

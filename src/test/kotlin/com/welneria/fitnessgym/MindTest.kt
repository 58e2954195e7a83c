/*
 * Tests the mind-side singletons directly on the Robolectric application: the meditation timer,
 * the mindful session log and its health sink, the pep-talk store, player and reminder, and the
 * rest timer. setUp points AppClock at the mutable now field, runs MindTimer without its service,
 * silences Sound, and resets the persisted log and pep store. These objects are shared across
 * tests, so this reset matters. Sound still counts chimes and alerts while disabled, and the tests
 * compare those counters before and after. Timers move when now is stepped, and only the player
 * and rest-timer tests wait on real time, in loops with a deadline.
 */
package com.welneria.fitnessgym

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import com.welneria.fitnessgym.data.AppClock
import com.welneria.fitnessgym.mind.HealthSink
import com.welneria.fitnessgym.mind.HealthStatus
import com.welneria.fitnessgym.mind.MindTimer
import com.welneria.fitnessgym.mind.MindfulKind
import com.welneria.fitnessgym.mind.MindfulLog
import com.welneria.fitnessgym.mind.MindfulSession
import com.welneria.fitnessgym.mind.PepCategory
import com.welneria.fitnessgym.mind.PepPlayer
import com.welneria.fitnessgym.mind.PepReminder
import com.welneria.fitnessgym.mind.PepStore
import com.welneria.fitnessgym.mind.Sound
import com.welneria.fitnessgym.timer.RestTimer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MindTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private var now = 1_700_000_000_000L

    /** A sink that takes what it is given, or throws when [fail]. */
    private class FakeSink(val fail: Boolean) : HealthSink {
        val written = mutableListOf<MindfulSession>()
        override val permissions = setOf("write")
        override fun status(ctx: Context) = HealthStatus.READY
        override suspend fun hasPermission(ctx: Context) = true
        override suspend fun write(ctx: Context, sessions: List<MindfulSession>) { if (fail) error("down"); written += sessions }
    }

    @Before
    fun setUp() {
        AppClock.now = { now }
        MindTimer.useService = false
        Sound.enabled = false
        // Both stores persist, so they are reset to keep one test's data out of the next.
        MindfulLog.reset(ctx); PepStore.reset(ctx)
    }

    @Test
    fun meditationPauseKeepsTimeLeftAndEarlyStopLogsPastAMinute() {
        MindTimer.start(ctx, 600)
        // 100 s of running, then a pause. The 1,000 s spent paused is not counted.
        now += 100_000; MindTimer.pause(ctx)
        now += 1_000_000
        // 600,000 − 100,000 = 500,000 ms left.
        assertEquals(500_000, MindTimer.remainingMs())
        MindTimer.resume(ctx); now += 100_000
        // Another 100 s of running leaves 400,000 ms.
        assertEquals(400_000, MindTimer.remainingMs())
        // This stop comes after 200 s of running, which is logged as 3 whole minutes.
        MindTimer.stop(ctx)
        // A 30 s session is under a minute, so nothing is logged for it.
        MindTimer.start(ctx, 600); now += 30_000; MindTimer.stop(ctx)
        assertEquals(listOf(3), MindfulLog.get(ctx).sessions.value.map { it.minutes })
    }

    @Test
    fun intervalBellsRingOncePerIntervalAndNotAtTheEnd() {
        val chimes = Sound.chimes
        // A 300 s session with a bell every 60 s.
        MindTimer.start(ctx, 300, intervalSec = 60)
        now += 61_000
        // At 61 s the first bell rings. A second check at the same instant does not ring again.
        assertTrue(MindTimer.checkInterval(ctx))
        assertFalse(MindTimer.checkInterval(ctx))
        now += 130_000
        // At 191 s one check rings once, yet bellsRung is 3 because three 60 s intervals have
        // passed. This is why the chime count below rises by only 2.
        assertTrue(MindTimer.checkInterval(ctx))
        assertEquals(3, MindTimer.state.value!!.bellsRung)
        now += 110_000
        // At 301 s the 300 s session is over: no interval bell, checkDone reports the end, and 5
        // minutes are logged.
        assertFalse(MindTimer.checkInterval(ctx))
        assertTrue(MindTimer.checkDone(ctx))
        assertEquals(chimes + 2, Sound.chimes)
        assertEquals(listOf(5), MindfulLog.get(ctx).sessions.value.map { it.minutes })
        MindTimer.stop(ctx)
    }

    @Test
    fun mindfulLogDropsShortSessionsAndSyncsThroughItsSink() = runBlocking {
        val log = MindfulLog.get(ctx)
        val bad = FakeSink(fail = true)
        MindfulLog.sink = bad
        // 59 s is under a minute, so it is dropped. The 120 s session is kept, leaving one
        // pending.
        log.record(MindfulKind.BREATHING, "Short", now, now + 59_000)
        log.record(MindfulKind.BREATHING, "Box", now, now + 120_000)
        log.setEnabled(true)
        // A failing sink makes sync return false, sets an error starting with HC-005, and leaves
        // the session pending.
        assertFalse(log.sync())
        assertTrue(log.error.value!!.startsWith("HC-005"))
        assertEquals(1, log.pending)
        val good = FakeSink(fail = false)
        MindfulLog.sink = good
        // With the working sink installed, the pending session is written and both pending and
        // error clear.
        assertTrue(log.sync())
        assertEquals(listOf("Box"), good.written.map { it.title })
        assertEquals(0, log.pending)
        assertNull(log.error.value)
    }

    @Test
    fun pepStoreSavesHidesMixesAndCountsStreak() {
        val pep = PepStore.get(ctx)
        // save returns an error for "hi" and for 601 characters, and null when it succeeds.
        assertTrue(pep.save("hi", PepCategory.MINE)!!.startsWith("PEP-001"))
        assertTrue(pep.save("x".repeat(601), PepCategory.MINE)!!.startsWith("PEP-001"))
        assertNull(pep.save("I can do hard things", PepCategory.MINE))
        // Own messages are listed first.
        val mine = pep.messages.value.first()
        assertTrue(mine.mine)
        // Passing an existing id replaces that message's text instead of adding another.
        pep.save("I can do harder things", PepCategory.GRIT, mine.id)
        assertEquals("I can do harder things", pep.messages.value.first().text)
        val starter = pep.messages.value.last()
        // Removing a starter message hides it, and restoreStarters brings it back.
        pep.remove(starter)
        assertEquals(1, pep.hiddenCount)
        pep.restoreStarters()
        assertTrue(starter in pep.messages.value)
        pep.toggleFav(starter.id)
        // With the own message and one favourited starter, these two lead the mix. The mix for the
        // same date and size is the same each time.
        val mix = pep.dailyMix(LocalDate.of(2026, 1, 5), size = 4)
        assertEquals(listOf(mine.id, starter.id), mix.take(2).map { it.id })
        assertEquals(4, mix.size)
        assertEquals(mix, pep.dailyMix(LocalDate.of(2026, 1, 5), size = 4))
        val today = LocalDate.of(2026, 1, 8)
        (1L..3L).forEach { pep.markListened(today.minusDays(it)) }
        pep.markListened(today.minusDays(5))
        assertEquals(3, pep.streak(today))
    }

    @Test
    fun pepPlayerStepsThroughItemsWithRepeatsAndFinishes() {
        PepPlayer.play(ctx, listOf("one", "two"), 2, 0, 4f)
        val seen = mutableListOf<Int>()
        val until = System.currentTimeMillis() + 20_000
        while (PepPlayer.state.value?.finished != true && System.currentTimeMillis() < until) {
            // Idling the main looper lets the player's posted steps run. Each index is recorded
            // once, when it changes.
            shadowOf(Looper.getMainLooper()).idle()
            PepPlayer.state.value?.index?.let { if (seen.lastOrNull() != it) seen += it }
            Thread.sleep(20)
        }
        // Both items are reached, in order.
        assertEquals(listOf(0, 1), seen)
        assertTrue(PepPlayer.state.value!!.finished)
        PepPlayer.stop()
        // stop clears the player state to null.
        assertNull(PepPlayer.state.value)
    }

    @Test
    fun reminderIsScheduledAndCancelled() {
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        // 8 * 60 = 480 minutes after midnight, that is 08:00.
        PepReminder.schedule(ctx, true, 8 * 60)
        val at = alarms.scheduledAlarms.single().triggerAtTime
        // The single alarm falls at the next 08:00 in AppClock's zone, within 24 hours of now.
        assertTrue(at > now && at - now <= 86_400_000)
        assertEquals(8, java.time.Instant.ofEpochMilli(at).atZone(AppClock.zone).hour)
        // Scheduling with false cancels the alarm.
        PepReminder.schedule(ctx, false, 8 * 60)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun restTimerAdjustsAndEnds() {
        val alerts = Sound.alerts
        RestTimer.start(ctx, 60, "Next: Plank")
        // 60 − 15 = 45 s left.
        RestTimer.adjust(ctx, -15)
        assertEquals(45_000, RestTimer.remainingMs())
        RestTimer.adjust(ctx, 15)
        assertEquals(60_000, RestTimer.remainingMs())
        assertFalse(RestTimer.checkDone(ctx))
        // Taking off 100 s from 60 s stops at 0 rather than going negative.
        RestTimer.adjust(ctx, -100)
        assertEquals(0, RestTimer.remainingMs())
        val until = System.currentTimeMillis() + 5_000
        // Waits in real time for the timer to clear itself and raise one alert, giving up after 5
        // s.
        while ((RestTimer.state.value != null || Sound.alerts == alerts) && System.currentTimeMillis() < until) Thread.sleep(20)
        assertNull(RestTimer.state.value)
        assertEquals(alerts + 1, Sound.alerts)
    }
}

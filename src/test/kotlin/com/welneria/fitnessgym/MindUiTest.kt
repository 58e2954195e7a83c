/*
 * Drives the mind screens in Compose under Robolectric. The clock is on the mutable now field,
 * sound and the timer service are off, and the log, prefs and pep store are reset before each
 * test. Timer screens read AppClock, so tests add to now between taps. The guided and breathing
 * screens run on the Compose clock and are moved with mainClock.advanceTimeBy. Results are checked
 * in the shared singletons, such as MindfulLog sessions, MindPrefs, PepStore and PepPlayer state,
 * as well as on screen.
 */
package com.welneria.fitnessgym

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import com.welneria.fitnessgym.core.GuidedScripts
import com.welneria.fitnessgym.data.AppClock
import com.welneria.fitnessgym.mind.MindPrefs
import com.welneria.fitnessgym.mind.MindTimer
import com.welneria.fitnessgym.mind.MindfulKind
import com.welneria.fitnessgym.mind.MindfulLog
import com.welneria.fitnessgym.mind.PepPlayer
import com.welneria.fitnessgym.mind.PepStore
import com.welneria.fitnessgym.mind.Sound
import com.welneria.fitnessgym.ui.screens.BreathScreen
import com.welneria.fitnessgym.ui.screens.GuidedScreen
import com.welneria.fitnessgym.ui.screens.MeditateScreen
import com.welneria.fitnessgym.ui.screens.MindScreen
import com.welneria.fitnessgym.ui.screens.PepPlayScreen
import com.welneria.fitnessgym.ui.screens.PepTalkScreen
import com.welneria.fitnessgym.ui.screens.SoundRow
import com.welneria.fitnessgym.ui.screens.WimHofScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MindUiTest {
    @get:Rule val rule = composeRule()
    private val ctx = RuntimeEnvironment.getApplication()
    private var now = 1_700_000_000_000L
    /**
     * A getter, so each read fetches MindfulLog for the application after setUp has reset it.
     */
    private val log get() = MindfulLog.get(ctx)

    @Before
    fun setUp() {
        AppClock.now = { now }
        Sound.enabled = false; MindTimer.useService = false
        MindfulLog.reset(ctx); MindPrefs.reset(ctx); PepStore.reset(ctx)
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun pepTalkMessageAddedFavouritedAndPlayed() {
        var playing = false
        // The third lambda is called when playback starts.
        rule.setContent { PepTalkScreen(testRepo(), {}, { playing = true }, {}) }
        rule.tap("pep_add")
        rule.onNodeWithTag("pep_input").performTextInput("I finish what I start")
        rule.tap("pep_save")
        // The new own message is shown at index 0.
        rule.onNodeWithTag("pep_text_0").assertTextEquals("I finish what I start")
        rule.tap("pep_fav_0")
        val mine = PepStore.get(ctx).messages.value.first()
        assertTrue(mine.mine && mine.id in PepStore.get(ctx).favs.value)
        rule.tap("pep_play")
        assertTrue(playing)
        // The player's first item is the user's own message.
        assertEquals("I finish what I start", PepPlayer.state.value!!.items.first())
        PepPlayer.stop()
    }

    @Test
    fun pepTalkDoneCountsTodayInTheStreak() {
        // Yesterday was marked as listened. Finishing this one-item play marks today, which makes
        // 2 days in a row.
        PepStore.get(ctx).markListened(AppClock.today().minusDays(1))
        PepPlayer.play(ctx, listOf("one"), 1, 0, 4f)
        rule.setContent { PepPlayScreen {} }
        rule.await(text = "2 days in a row")
        PepPlayer.stop()
    }

    @Test
    fun linkThatIsNotYouTubeIsRefused() {
        rule.setContent { Column { SoundRow() } }
        // A link that is not YouTube is refused with SND-001, and no link is stored.
        rule.onNodeWithTag("snd_url").performTextInput("https://vimeo.com/123")
        rule.tap("snd_add")
        rule.onNodeWithTag("snd_error").assertTextContains("SND-001", substring = true)
        assertTrue(MindPrefs.get(ctx).links.value.isEmpty())
    }

    @Test
    fun meditationPausedResumedAndStoppedLogsItsTime() {
        var asked = false
        rule.setContent { MeditateScreen({}) { asked = true } }
        rule.tap("med_min_5"); rule.tap("med_start")
        assertTrue(asked)
        // 60 s running, 600 s paused, then 30 s more before stopping. The 90 s of running time is
        // logged as 1 minute.
        now += 60_000
        rule.tap("med_pause")
        rule.await(text = "Resume")
        now += 600_000
        rule.tap("med_pause")
        now += 30_000
        rule.tap("med_stop")
        rule.await("med_start")
        assertEquals(listOf(MindfulKind.MEDITATION to 1), log.sessions.value.map { it.kind to it.minutes })
    }

    @Test
    fun quickWimHofRoundWithReleasedHoldIsSaved() {
        rule.setContent { WimHofScreen(true) {} }
        rule.tap("wh_start")
        now += 20_000
        // Twenty seconds in, the screen is on breath 7 of 30. Skip goes straight to the hold.
        rule.await(text = "Breath 7 of 30")
        rule.tap("wh_skip")
        now += 42_000
        // Releasing after 42 s records a 42,000 ms hold.
        rule.tap("wh_release")
        now += 16_000
        rule.await("wh_hold_0")
        assertEquals(listOf(42_000L), MindPrefs.get(ctx).holdSessions().single().holdsMs)
        rule.waitUntil(10_000) { log.sessions.value.map { it.kind } == listOf(MindfulKind.BREATHING) }
    }

    @Test
    fun guidedMeditationShowsItsLinesAndLogsItsMinutes() {
        rule.setContent { GuidedScreen("bodyscan") {} }
        rule.tap("guided_min_10"); rule.tap("guided_start")
        rule.await("guided_line")
        rule.onNodeWithTag("guided_line").assertTextEquals(GuidedScripts.BODY_SCAN.lines.first().text)
        // 700,000 ms is 11 min 40 s, past the 10 chosen minutes, so the screen ends and logs 10
        // minutes.
        rule.mainClock.advanceTimeBy(700_000)
        rule.await("guided_done")
        assertEquals(listOf(MindfulKind.GUIDED to 10), log.sessions.value.map { it.kind to it.minutes })
    }

    @Test
    fun breathingPatternRunsAndLogs() {
        rule.setContent { BreathScreen("box") {} }
        rule.tap("breath_min_1"); rule.tap("breath_start")
        rule.onNodeWithTag("breath_phase").assertTextEquals("Breathe in")
        // 70 s is past the chosen 1 minute.
        rule.mainClock.advanceTimeBy(70_000)
        rule.await("breath_done")
        assertEquals(listOf("Box breathing" to 1), log.sessions.value.map { it.title to it.minutes })
    }

    @Test
    fun healthConnectSwitchShowsItsStatusError() {
        rule.setContent { MindScreen({}, {}, {}, {}, {}) }
        // Turning the switch on here shows an HC-001 error and leaves the log disabled.
        rule.tap("mind_hc")
        rule.await("mind_hc_error")
        rule.onNodeWithTag("mind_hc_error").assertTextContains("HC-001", substring = true)
        assertTrue(!log.enabled.value)
    }
}

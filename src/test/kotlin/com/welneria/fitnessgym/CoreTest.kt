/*
 * Unit tests for the core logic behind the screens: weight ladders, breathing-session timing, hold
 * trends, guided scripts, video link parsing, colour maths, camera rotation and settings JSON.
 * Each test feeds in fixed values and checks exact results, so the expected numbers work as
 * examples of each rule.
 */
package com.welneria.fitnessgym

import com.welneria.fitnessgym.anim.Camera
import com.welneria.fitnessgym.anim.Palette
import com.welneria.fitnessgym.anim.Vec3
import com.welneria.fitnessgym.core.EquipmentProfile
import com.welneria.fitnessgym.core.GuidedScripts
import com.welneria.fitnessgym.core.HoldSession
import com.welneria.fitnessgym.core.HoldStats
import com.welneria.fitnessgym.core.Interest
import com.welneria.fitnessgym.core.Ladder
import com.welneria.fitnessgym.core.Units
import com.welneria.fitnessgym.core.UserSettings
import com.welneria.fitnessgym.core.WhPhase
import com.welneria.fitnessgym.core.WimHofConfig
import com.welneria.fitnessgym.core.WimHofSession
import com.welneria.fitnessgym.core.YouTube
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    @Test
    fun ladderStepsOnRealWeights() {
        // Owned weights come back sorted, with duplicates removed and 0.0 dropped: [10, 5, 5, 0,
        // 12.5] becomes [5, 10, 12.5]. up and down return null past either end.
        val owned = Ladder.forExercise("dumbbell", EquipmentProfile(listOf(10.0, 5.0, 5.0, 0.0, 12.5)), Units.KG)
        assertEquals(listOf(5.0, 10.0, 12.5), owned.values)
        assertEquals(10.0, owned.up(5.0)!!, 0.0)
        assertNull(owned.down(5.0))
        assertNull(owned.up(12.5))
        // nearest picks the closer owned weight: 11 is 1 from 10 but 1.5 from 12.5.
        assertEquals(10.0, owned.nearest(11.0), 0.0)
        // With no weights listed, the dumbbell ladder tops out at 50 kg.
        assertEquals(50.0, Ladder.forExercise("dumbbell", EquipmentProfile(), Units.KG).max!!, 0.0)
        val stack = Ladder.forExercise("machine", EquipmentProfile(), Units.LB)
        assertEquals(10.0, stack.values.first(), 0.0)
        // With machineStep 2.5, the cable ladder's value nearest to 1.0 is 2.5.
        assertEquals(2.5, Ladder.forExercise("cable", EquipmentProfile(machineStep = 2.5), Units.KG).nearest(1.0), 0.0)
        val body = Ladder.forExercise("none", EquipmentProfile(listOf(5.0)), Units.KG)
        // The "none" ladder has no step up and no max, and nearest returns its input unchanged.
        assertNull(body.up(5.0)); assertNull(body.max); assertEquals(7.0, body.nearest(7.0), 0.0)
    }

    @Test
    fun wimHofRoundsHoldsAndLateCalls() {
        // Starting at 0 ms, 10 breaths of 2 s take 20 s. So breath 6 is under way at 10.5 s, and
        // the hold begins at 20 s.
        val s = WimHofSession(WimHofConfig(rounds = 2, breaths = 10, breathSec = 2.0, recoverySec = 5, maxHoldSec = 30), 0)
        assertEquals(WhPhase.BREATHING, s.state(0).phase)
        assertEquals(6, s.state(10_500).breath)
        assertEquals(WhPhase.HOLD, s.state(20_000).phase)
        // Releasing at 30 s records a 10 s hold and starts a 5 s recovery that ends at 35 s, when
        // round 2 begins. At 34 s, one second is left.
        s.release(30_000)
        assertEquals(WhPhase.RECOVERY, s.state(31_000).phase)
        assertEquals(1, s.state(34_000).secondsLeft)
        val r2 = s.state(35_000)
        assertEquals(WhPhase.BREATHING to 2, r2.phase to r2.round)
        s.skipToHold(36_000)
        assertEquals(WhPhase.HOLD, s.state(36_000).phase)
        // one late call crosses the capped hold and the last recovery
        val end = s.state(36_000 + 30_000 + 5_000)
        assertEquals(WhPhase.DONE, end.phase)
        assertEquals(listOf(10_000L, 30_000L), end.holdsMs)

        val stopped = WimHofSession(WimHofConfig(), 0)
        stopped.skipToHold(1_000); stopped.stop(4_000)
        // Stopping during a hold keeps that hold: skipping to the hold at 1 s and stopping at 4 s
        // records one 3 s hold and ends the session.
        assertEquals(listOf(3_000L), stopped.state(5_000).holdsMs)
        assertEquals(WhPhase.DONE, stopped.state(5_000).phase)
    }

    @Test
    fun holdTrendComparesRecentWithEarlier() {
        assertNull(HoldStats.trendSec(listOf(HoldSession(0, listOf(10_000)))))
        val three = listOf(10_000L, 20_000L, 41_500L).mapIndexed { i, h -> HoldSession(i.toLong(), listOf(h, 1_000)) }
        // Three sessions whose first holds are 10, 20 and 41.5 s give a trend of 21 s. A single
        // session gives null.
        assertEquals(21, HoldStats.trendSec(three))
    }

    @Test
    fun guidedScriptFillsItsMinutes() {
        GuidedScripts.all.forEach { g ->
            g.minutes.forEach { m -> assertTrue("${g.id} $m", abs(g.totalSec(m) - m * 60) < 30) }
        }
        assertTrue(GuidedScripts.BODY_SCAN.forMinutes(1).all { it.pauseSec >= 1.0 })
        assertNull(GuidedScripts.byId("nope"))
    }

    @Test
    fun youTubeLinks() {
        assertEquals("dQw4w9WgXcQ", YouTube.videoId("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=1m35s"))
        assertEquals("dQw4w9WgXcQ", YouTube.videoId("https://youtu.be/dQw4w9WgXcQ?t=95"))
        assertEquals("dQw4w9WgXcQ", YouTube.videoId("https://youtube.com/shorts/dQw4w9WgXcQ"))
        // A bare id with spaces around it is accepted as well, while a link on another host gives
        // null.
        assertEquals("dQw4w9WgXcQ", YouTube.videoId(" dQw4w9WgXcQ "))
        assertNull(YouTube.videoId("https://vimeo.com/12345"))
        // t=1m35s means 1 × 60 + 35 = 95 s, and a link with no start value gives 0.
        assertEquals(95, YouTube.startSec("https://youtu.be/x?t=1m35s"))
        assertEquals(30, YouTube.startSec("https://youtube.com/embed/x?start=30"))
        assertEquals(0, YouTube.startSec("https://youtu.be/x"))
    }

    @Test
    fun paletteMixes() {
        // lerp halfway from black to white gives 0x7F on each channel. A factor of 3.0 still
        // returns the end colour.
        assertEquals(0xFF7F7F7F.toInt(), Palette.lerp(0xFF000000.toInt(), 0xFFFFFFFF.toInt(), 0.5))
        assertEquals(Palette.PRIME, Palette.lerp(Palette.BG, Palette.PRIME, 3.0))
        assertEquals(0x7F102030, Palette.alpha(0xFF102030.toInt(), 0.5))
        assertEquals(0xFF404040.toInt(), Palette.shade(0xFF808080.toInt(), 0.5))
    }

    @Test
    fun cameraViewsAPoint() {
        assertEquals(Vec3(1.0, 2.0, 3.0), Camera(0.0, 0.0).view(Vec3(1.0, 2.0, 3.0)))
        val side = Camera(PI / 2, 0.0).view(Vec3(1.0, 0.0, 0.0))
        // A π/2 first angle turns +x onto +z, and a π/2 second angle turns +y onto +z.
        assertEquals(0.0, side.x, 1e-9); assertEquals(1.0, side.z, 1e-9)
        val up = Camera(0.0, PI / 2).view(Vec3(0.0, 1.0, 0.0))
        assertEquals(1.0, up.z, 1e-9)
    }

    @Test
    fun settingsReadBackFromJson() {
        val s = UserSettings("Ana", Units.LB, EquipmentProfile(listOf(5.0, 10.0), 2.5), 4, setOf(Interest.CARDIO), setOf("pushup"))
        assertEquals(s, UserSettings.fromJson(s.toJson()))
        // Empty or cut-off JSON gives default UserSettings instead of an exception.
        assertEquals(UserSettings(), UserSettings.fromJson(""))
        assertEquals(UserSettings(), UserSettings.fromJson("{\"name\":"))
    }
}

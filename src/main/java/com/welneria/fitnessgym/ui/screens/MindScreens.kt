/*
 * Mind section screens: a hub, a meditation timer, Wim Hof breathing, spoken guided meditations
 * and paced breathing patterns. Each session screen follows the same shape: a setup view, then a
 * running view driven by a LaunchedEffect that ticks or steps through the session, then a done
 * view, with KeepScreenOn held while running. The meditation timer keeps its state in the shared
 * MindTimer object. The other screens keep theirs in remembered state. Completed sessions go to
 * MindfulLog.record with start and end times, and the hub reads MindfulLog for weekly minutes and
 * its Health Connect switch.
 */
package com.welneria.fitnessgym.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController
import com.welneria.fitnessgym.core.BreathPatterns
import com.welneria.fitnessgym.core.GuidedScripts
import com.welneria.fitnessgym.core.HoldStats
import com.welneria.fitnessgym.core.WhPhase
import com.welneria.fitnessgym.core.WimHofConfig
import com.welneria.fitnessgym.core.WimHofSession
import com.welneria.fitnessgym.data.AppClock
import com.welneria.fitnessgym.mind.MindPrefs
import com.welneria.fitnessgym.mind.MindTimer
import com.welneria.fitnessgym.mind.MindfulKind
import com.welneria.fitnessgym.mind.MindfulLog
import com.welneria.fitnessgym.mind.Speaker
import com.welneria.fitnessgym.ui.ChoiceChip
import com.welneria.fitnessgym.ui.Gap
import com.welneria.fitnessgym.ui.Page
import com.welneria.fitnessgym.ui.PrimaryButton
import com.welneria.fitnessgym.ui.SectionTitle
import com.welneria.fitnessgym.ui.theme.Tokens
import kotlinx.coroutines.delay
import kotlin.math.roundToLong

/**
 * Formats whole seconds as minutes:seconds, so 125 gives "2:05". Minutes are never folded into
 * hours: 3725 gives "62:05".
 */
private fun clock(sec: Long) = "%d:%02d".format(sec / 60, sec % 60)

@Composable
fun MindScreen(
    onPepTalk: () -> Unit,
    onWimHof: () -> Unit,
    onMeditate: () -> Unit,
    onBreathe: (String) -> Unit,
    onGuided: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val log = MindfulLog.get(ctx)
    val enabled by log.enabled.collectAsState()
    val error by log.error.collectAsState()
    val sessions by log.sessions.collectAsState()
    // The callback receives the granted permissions. Sync turns on only if every sink permission
    // is among them; otherwise the switch stays off.
    val ask = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
        if (granted.containsAll(MindfulLog.sink.permissions)) log.setEnabled(true)
    }
    Page("Mind") {
        Text("${log.minutesInWeek(AppClock.today())} mindful minutes this week", Modifier.testTag("mind_minutes"), color = MindColors.calm)
        Gap(8)
        PrimaryButton("Pep talk", onPepTalk, testTag = "mind_pep")
        PrimaryButton("Wim Hof breathing", onWimHof, testTag = "mind_wimhof")
        PrimaryButton("Meditation timer", onMeditate, testTag = "mind_meditate")
        SectionTitle("Breathing")
        BreathPatterns.all.forEach { p ->
            OutlinedButton({ onBreathe(p.id) }, Modifier.fillMaxWidth().testTag("mind_breath_${p.id}")) { Text(p.name) }
        }
        SectionTitle("Guided meditations")
        GuidedScripts.all.forEach { g ->
            OutlinedButton({ onGuided(g.id) }, Modifier.fillMaxWidth().testTag("mind_guided_${g.id}")) { Text(g.name) }
        }
        SectionTitle("Health Connect")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Write mindful minutes to Health Connect", Modifier.weight(1f))
            // Turning the switch off disables sync at once. Turning it on checks the sink status
            // first: a non-null statusError message is shown instead of asking. Otherwise the
            // permission request launches, and runCatching swallows any failure to launch.
            Switch(enabled, { on ->
                if (!on) log.setEnabled(false)
                else MindfulLog.statusError(MindfulLog.sink.status(ctx))?.let { log.setError(it) }
                    ?: runCatching { ask.launch(MindfulLog.sink.permissions) }
            }, Modifier.testTag("mind_hc"))
        }
        // The pending line shows only while sync is on and at least one session is unsynced.
        if (enabled && sessions.any { !it.synced }) Text("${log.pending} waiting to be sent", color = Tokens.textDim)
        error?.let { Text(it, Modifier.testTag("mind_hc_error"), color = Tokens.prime) }
    }
}

@Composable
fun MeditateScreen(onBack: () -> Unit, requestNotif: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = MindPrefs.get(ctx)
    val state by MindTimer.state.collectAsState()
    // Length and bell spacing start from saved prefs, with defaults of 10 and 0, and each chip tap
    // saves the new value.
    var minutes by remember { mutableIntStateOf(prefs.int("med_min", 10)) }
    var bell by remember { mutableIntStateOf(prefs.int("med_bell", 0)) }
    var now by remember { mutableLongStateOf(AppClock.now()) }
    val s = state
    // A finished timer counts as not running, so the tick loop stops and the screen may sleep on
    // the done view.
    val running = s != null && !s.finished
    // Relaunched whenever running flips. While true, it polls every 250 ms so MindTimer can fire
    // interval bells and completion, and it refreshes now for the countdown.
    LaunchedEffect(running) {
        while (running) {
            MindTimer.checkInterval(ctx); MindTimer.checkDone(ctx)
            now = AppClock.now(); delay(250)
        }
    }
    KeepScreenOn(running)
    Page("Meditation", onBack) {
        if (s == null) {
            SectionTitle("Length")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(5, 10, 15, 20, 30).forEach { m -> ChoiceChip("$m min", minutes == m, "med_min_$m") { minutes = m; prefs.putInt("med_min", m) } }
            }
            SectionTitle("Interval bell")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(0, 1, 2, 5).forEach { b ->
                    ChoiceChip(if (b == 0) "None" else "Every $b min", bell == b, "med_bell_$b") { bell = b; prefs.putInt("med_bell", b) }
                }
            }
            SoundRow()
            Gap(12)
            // Minutes and bell spacing are passed in seconds; a bell of 0 passes 0. requestNotif
            // runs after the timer has started.
            PrimaryButton("Start", { MindTimer.start(ctx, minutes * 60, "Meditation", bell * 60); requestNotif() }, testTag = "med_start")
        } else if (s.finished) {
            Text("Done ✓", Modifier.testTag("med_done"), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            PrimaryButton("Close", { MindTimer.stop(ctx) }, testTag = "med_close")
        } else {
            // Sound plays only while not paused, so pausing disposes the tone or removes the
            // video.
            BackgroundSound(!s.paused)
            // While paused, the stored pausedLeftMs is shown; otherwise the time left is endsAt
            // minus now, floored at 0. Adding 999 before dividing rounds up: 59001 ms shows 1:00,
            // and only 0 ms shows 0:00.
            Text(clock(((s.pausedLeftMs ?: (s.endsAt - now).coerceAtLeast(0)) + 999) / 1000), Modifier.testTag("med_left"), fontSize = 48.sp)
            PrimaryButton(if (s.paused) "Resume" else "Pause",
                { if (s.paused) MindTimer.resume(ctx) else MindTimer.pause(ctx) }, testTag = "med_pause")
            OutlinedButton({ MindTimer.stop(ctx) }, Modifier.fillMaxWidth().testTag("med_stop")) { Text("Stop") }
        }
    }
}

@Composable
fun WimHofScreen(quick: Boolean, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = MindPrefs.get(ctx)
    // Rounds and breaths are restored from prefs, with defaults of 3 and 30. Quick mode hides both
    // pickers but still uses the saved breath count.
    var rounds by remember { mutableIntStateOf(prefs.int("wh_rounds", 3)) }
    var breaths by remember { mutableIntStateOf(prefs.int("wh_breaths", 30)) }
    // The session is queried by time through state(now). Updating now is what moves the displayed
    // phase along.
    var session by remember { mutableStateOf<WimHofSession?>(null) }
    var startMs by remember { mutableLongStateOf(0L) }
    var now by remember { mutableLongStateOf(AppClock.now()) }
    val sess = session
    // Keyed on the session object, so the 100 ms refresh loop runs only while a session exists.
    LaunchedEffect(sess) { while (sess != null) { now = AppClock.now(); delay(100) } }
    val st = sess?.state(now)
    val done = st?.phase == WhPhase.DONE
    // Runs when done becomes true: it saves this session's holds and logs the session from startMs
    // to the current time.
    LaunchedEffect(done) {
        if (done && st != null) {
            prefs.addHolds(st.holdsMs)
            MindfulLog.record(ctx, MindfulKind.BREATHING, "Wim Hof breathing", startMs, AppClock.now())
        }
    }
    KeepScreenOn(sess != null && !done)
    Page(if (quick) "Breathe before you train" else "Wim Hof breathing", onDone) {
        if (st == null) {
            if (!quick) {
                SectionTitle("Rounds")
                Row { (1..3).forEach { r -> ChoiceChip("$r", rounds == r, "wh_rounds_$r") { rounds = r; prefs.putInt("wh_rounds", r) } } }
                SectionTitle("Breaths per round")
                Row { listOf(20, 30, 40).forEach { b -> ChoiceChip("$b", breaths == b, "wh_breaths_$b") { breaths = b; prefs.putInt("wh_breaths", b) } } }
            }
            Gap(12)
            PrimaryButton("Start", {
                // now is set to startMs so the first state read is at zero elapsed time rather
                // than at a stale now.
                startMs = AppClock.now(); now = startMs
                // The pace comes from the wh_pace pref, 3.2 s per breath by default. Quick mode
                // forces 1 round.
                session = WimHofSession(WimHofConfig(rounds = if (quick) 1 else rounds, breaths = breaths,
                    breathSec = prefs.float("wh_pace", 3.2f).toDouble()), startMs)
            }, testTag = "wh_start")
            return@Page
        }
        if (done) {
            Text("Done ✓", fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // One line per recorded hold, shown in whole seconds through clock.
            st.holdsMs.forEachIndexed { i, h -> Text("Round ${i + 1}: ${clock(h / 1000)}", Modifier.testTag("wh_hold_$i")) }
            st.holdsMs.maxOrNull()?.let { Text("Best hold ${clock(it / 1000)}", color = Tokens.synergist) }
            // A null trend shows nothing. A negative value is printed with its sign flipped, under
            // the word "down".
            HoldStats.trendSec(prefs.holdSessions())?.let { t ->
                Text(if (t >= 0) "Best holds up $t s on your earlier sessions" else "Best holds down ${-t} s on your earlier sessions", color = MindColors.calm)
            }
            PrimaryButton("Done", onDone, testTag = "wh_done")
            return@Page
        }
        Text("Round ${st.round} of ${sess.cfg.rounds}", color = Tokens.textDim)
        when (st.phase) {
            WhPhase.BREATHING -> {
                Text("Breath ${st.breath} of ${sess.cfg.breaths} · ${if (st.inhaling) "in" else "out"}", Modifier.testTag("wh_breath"), fontSize = 22.sp)
                // The circle grows from 40 dp at fullness 0 to 160 dp at fullness 1; for example,
                // 0.5 gives 100 dp.
                Box(Modifier.size((40 + 120 * st.fullness).dp).clip(CircleShape).background(MindColors.calm))
                // Each control passes the current time to the session and then refreshes now, so
                // the new phase shows without waiting for the next tick.
                PrimaryButton("Hold now", { sess.skipToHold(AppClock.now()); now = AppClock.now() }, testTag = "wh_skip")
            }
            WhPhase.HOLD -> {
                Text("Hold ${clock(st.phaseElapsedMs / 1000)}", Modifier.testTag("wh_holding"), fontSize = 32.sp)
                PrimaryButton("Release", { sess.release(AppClock.now()); now = AppClock.now() }, testTag = "wh_release")
            }
            else -> Text("Deep breath in and hold · ${st.secondsLeft}", Modifier.testTag("wh_recovery"), fontSize = 22.sp)
        }
        // Stop goes through the same timed session call and redraws at once.
        OutlinedButton({ sess.stop(AppClock.now()); now = AppClock.now() }, Modifier.fillMaxWidth().testTag("wh_stop")) { Text("Stop") }
    }
}

@Composable
fun GuidedScreen(id: String, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val script = GuidedScripts.byId(id)
    // Defaults to the script's first minute option, or 5 for an unknown id; first() needs a
    // non-empty minutes list.
    var minutes by remember { mutableIntStateOf(script?.minutes?.first() ?: 5) }
    var running by remember { mutableStateOf(false) }
    var line by remember { mutableStateOf<String?>(null) }
    var finished by remember { mutableStateOf(false) }
    // Keyed on running. Stop sets it false, which cancels this coroutine mid-delay, so the record
    // call is skipped and nothing is logged.
    LaunchedEffect(running) {
        if (!running || script == null) return@LaunchedEffect
        // A fresh Speaker for each run, shut down in finally whether the run completes or is
        // cancelled.
        val speaker = Speaker(ctx)
        val start = AppClock.now()
        try {
            script.forMinutes(minutes).forEach { l ->
                line = l.text; speaker.say(l.text, 0.9f); delay((l.pauseSec * 1000).toLong())
            }
            // Setting running to false relaunches the effect, which returns at once at the guard
            // above.
            finished = true; running = false
            // The end time comes from the scripted totalSec rather than the wall clock; 300.4 s
            // becomes start + 300400 ms.
            MindfulLog.record(ctx, MindfulKind.GUIDED, script.name, start, start + (script.totalSec(minutes) * 1000).roundToLong())
        } finally { speaker.shutdown() }
    }
    KeepScreenOn(running)
    Page(script?.name ?: "Guided meditation", onDone) {
        if (script == null) { Text("No guided meditation \"$id\".", Modifier.testTag("guided_unknown"), color = Tokens.textDim); return@Page }
        when {
            finished -> {
                Text("Done ✓", Modifier.testTag("guided_done"), fontSize = 26.sp, fontWeight = FontWeight.Bold)
                PrimaryButton("Close", onDone)
            }
            running -> {
                Text(line ?: "", Modifier.testTag("guided_line"), fontSize = 22.sp)
                Gap(16)
                // Clearing line keeps the old text from flashing when the next run starts.
                OutlinedButton({ running = false; line = null }, Modifier.fillMaxWidth().testTag("guided_stop")) { Text("Stop") }
            }
            else -> {
                Text(script.blurb, color = Tokens.textDim)
                SectionTitle("Minutes")
                Row { script.minutes.forEach { m -> ChoiceChip("$m", minutes == m, "guided_min_$m") { minutes = m } } }
                Gap(12)
                PrimaryButton("Start", { running = true }, testTag = "guided_start")
            }
        }
    }
}

@Composable
fun BreathScreen(id: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val p = BreathPatterns.byId(id)
    // Length defaults to 3 minutes and is not saved between visits.
    var minutes by remember { mutableIntStateOf(3) }
    var running by remember { mutableStateOf(false) }
    var phase by remember { mutableStateOf("") }
    var count by remember { mutableIntStateOf(0) }
    var finished by remember { mutableStateOf(false) }
    LaunchedEffect(running) {
        if (!running || p == null) return@LaunchedEffect
        val start = AppClock.now()
        // Ceiling division, so the session covers at least the chosen minutes. With 3 minutes and
        // a 19 s cycle, (180 + 18) / 19 gives 10 cycles, or 190 s.
        val cycles = (minutes * 60 + p.cycleSec - 1) / p.cycleSec
        repeat(cycles) {
            // Phases run in, hold, out, hold. A zero-second phase still sets its name, but its
            // countdown loop does nothing, so it passes instantly.
            listOf("Breathe in" to p.inSec, "Hold" to p.holdIn, "Breathe out" to p.outSec, "Hold" to p.holdOut).forEach { (name, sec) ->
                phase = name
                // count ticks down once per second from sec to 1.
                for (c in sec downTo 1) { count = c; delay(1000) }
            }
        }
        finished = true; running = false
        // The logged length is cycles times cycleSec, not elapsed clock time. Stopping early
        // cancels the effect before this line, so nothing is logged.
        MindfulLog.record(ctx, MindfulKind.BREATHING, p.name, start, start + cycles * p.cycleSec * 1000L)
    }
    KeepScreenOn(running)
    Page(p?.name ?: "Breathing", onBack) {
        if (p == null) { Text("No breathing pattern \"$id\".", Modifier.testTag("breath_unknown"), color = Tokens.textDim); return@Page }
        when {
            finished -> Text("Done ✓", Modifier.testTag("breath_done"), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            running -> {
                Text(phase, Modifier.testTag("breath_phase"), fontSize = 28.sp)
                Text("$count", fontSize = 48.sp)
                OutlinedButton({ running = false }, Modifier.fillMaxWidth().testTag("breath_stop")) { Text("Stop") }
            }
            else -> {
                Text("In ${p.inSec} · hold ${p.holdIn} · out ${p.outSec} · hold ${p.holdOut}", color = Tokens.textDim)
                SectionTitle("Minutes")
                Row { listOf(1, 3, 5).forEach { m -> ChoiceChip("$m", minutes == m, "breath_min_$m") { minutes = m } } }
                Gap(12)
                PrimaryButton("Start", { running = true }, testTag = "breath_start")
            }
        }
    }
}

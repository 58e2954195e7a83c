package com.welneria.fitnessgym.mind

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.welneria.fitnessgym.data.AppClock

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The wall-clock core of the ambient mind timers. `endsAt` is an absolute epoch,
 * so the countdown does not depend on a running tick. While a session is active
 * the `MindTimerService` foreground service is kept started.
 */
object MindTimer {
    private val _state = MutableStateFlow<MeditationState?>(null)
    val state: StateFlow<MeditationState?> = _state

    /** When false, the timer neither starts nor stops `MindTimerService`. */
    @Volatile var useService: Boolean = true

    fun start(ctx: Context, seconds: Int, label: String = "Meditation", intervalSec: Int = 0) {
        // A zero or negative duration ends any running session instead of starting one.
        if (seconds <= 0) { stop(ctx); return }
        val now = AppClock.now()
        _state.value = MeditationState(now + seconds * 1000L, seconds, label,
            intervalSec = intervalSec.coerceAtLeast(0), startedAt = now)
        sync(ctx)
    }

    fun pause(ctx: Context) {
        val s = _state.value ?: return
        if (s.paused || s.finished) return
        // Pausing freezes the remaining time; remainingMs returns this value until resume.
        _state.value = s.copy(pausedLeftMs = (s.endsAt - AppClock.now()).coerceAtLeast(0))
        sync(ctx)
    }

    fun resume(ctx: Context) {
        val s = _state.value ?: return
        val left = s.pausedLeftMs ?: return
        // Resuming shifts endsAt forward by the paused span, so paused time never counts as
        // elapsed.
        _state.value = s.copy(endsAt = AppClock.now() + left, pausedLeftMs = null)
        sync(ctx)
    }

    /** Stopping early still logs the time actually sat, if it was at least a minute. */
    fun stop(ctx: Context) {
        // A finished session was already logged by checkDone, so it is skipped here to avoid a
        // double entry.
        val s = _state.value?.takeUnless { it.finished || it.startedAt <= 0 }
        if (s != null) {
            // Elapsed is total minus remaining; e.g. 600 s total with 450 000 ms left gives 150
            // 000 ms, which is logged.
            val elapsed = (s.totalSec * 1000L) - remainingMs()
            if (elapsed >= 60_000)
                MindfulLog.record(ctx, MindfulKind.MEDITATION, s.label, s.startedAt, s.startedAt + elapsed)
        }
        _state.value = null; ToneEngine.stop()
        if (useService) ctx.runCatching { stopService(Intent(this, MindTimerService::class.java)) }
    }

    /** Ms until the next mid-session interval bell (null = no interval / none left). */
    fun nextBellInMs(): Long? {
        val s = _state.value ?: return null
        if (s.intervalSec <= 0 || s.paused || s.finished) return null
        val elapsed = s.totalSec * 1000L - remainingMs()
        val next = (s.bellsRung + 1) * s.intervalSec * 1000L
        // No bell at or past the end; e.g. 300 s total with a 60 s interval rings at 60, 120, 180
        // and 240 s only.
        if (next >= s.totalSec * 1000L) return null
        return (next - elapsed).coerceAtLeast(0)
    }

    fun remainingMs(): Long {
        val s = _state.value ?: return 0
        return s.pausedLeftMs ?: (s.endsAt - AppClock.now()).coerceAtLeast(0)
    }

    /** Mid-session interval bell — rung once per elapsed interval.
     *  Returns true when a bell fired. */
    fun checkInterval(ctx: Context): Boolean {
        val s = _state.value ?: return false
        if (s.intervalSec <= 0 || s.paused || s.finished) return false
        val elapsed = s.totalSec * 1000L - remainingMs()
        if (elapsed >= s.totalSec * 1000L) return false          // the end bell is separate
        // Counts whole intervals passed; e.g. 130 s elapsed at 60 s intervals gives 2. Setting
        // bellsRung to it rings once even if several intervals passed unseen.
        val due = (elapsed / (s.intervalSec * 1000L)).toInt()
        if (due <= s.bellsRung) return false
        _state.value = s.copy(bellsRung = due)
        Sound.chime(ctx, true)
        return true
    }

    /**
     * End guard: once the end time has passed, marks the session finished, stops the
     * tone, plays the end alert and logs the session. Returns true while the session
     * is finished.
     */
    fun checkDone(ctx: Context): Boolean {
        val s = _state.value ?: return false
        // A finished session keeps returning true; a paused one never finishes.
        if (s.finished || s.paused) { if (s.finished) return true; return false }
        if (AppClock.now() >= s.endsAt) {
            _state.value = s.copy(finished = true); ToneEngine.stop(); Sound.endAlert(ctx)
            // Logged with the full planned duration, not the wall time since start.
            if (s.startedAt > 0) MindfulLog.record(ctx, MindfulKind.MEDITATION, s.label,
                s.startedAt, s.startedAt + s.totalSec * 1000L)
            return true
        }
        return false
    }

    private fun sync(ctx: Context) {
        if (!useService) return
        ctx.runCatching { ContextCompat.startForegroundService(this, Intent(this, MindTimerService::class.java)) }
    }
}

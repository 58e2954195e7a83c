/*
 * Plays one pep talk session at a time, with its progress published as a PepState of items, index,
 * playing and finished. play clears any old session through stop, creates a Speaker and calls run.
 * run loops: it reads the current message repeat times and then moves to the next one, and after
 * the last it marks the session finished and shuts the speaker. pause cancels the job, while
 * resume and skip relaunch run from the stored index, so an interrupted message starts again from
 * its first repeat.
 */
package com.welneria.fitnessgym.mind

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Reads pep talk messages aloud, each [repeat] times with [gapSec] of quiet after it. */
object PepPlayer {
    private val _state = MutableStateFlow<PepState?>(null)
    val state: StateFlow<PepState?> = _state

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null
    /**
     * Created in play and released at the end or in stop; while it is null, nothing is read aloud.
     */
    private var speaker: Speaker? = null
    private var repeat = 1
    private var gapSec = 4
    private var rate = 1f

    fun play(ctx: Context, items: List<String>, repeat: Int, gapSec: Int, rate: Float) {
        stop()
        if (items.isEmpty()) return
        // repeat is at least 1, so every message is read at least once.
        this.repeat = repeat.coerceAtLeast(1); this.gapSec = gapSec; this.rate = rate
        speaker = Speaker(ctx)
        _state.value = PepState(items, 0, true)
        run()
    }

    private fun run() {
        job?.cancel()
        job = scope.launch {
            while (true) {
                // The state is read once per message, so changes made during the repeats do not
                // show up until the next pass.
                val s = _state.value ?: return@launch
                repeat(repeat) {
                    speaker?.say(s.items[s.index], rate)
                    delay(gapSec * 1000L)
                }
                val next = s.index + 1
                // With 3 items at index 2, next is 3, so the session becomes finished and the
                // speaker is shut down.
                _state.value = if (next < s.items.size) s.copy(index = next)
                else s.copy(playing = false, finished = true).also { speaker?.shutdown(); speaker = null }
                if (next >= s.items.size) return@launch
            }
        }
    }

    fun pause() {
        val s = _state.value ?: return
        if (!s.playing) return
        job?.cancel(); _state.value = s.copy(playing = false)
    }

    fun resume() {
        val s = _state.value ?: return
        if (s.playing || s.finished) return
        _state.value = s.copy(playing = true); run()
    }

    /** Moves [delta] messages back or forward and reads from there. */
    fun skip(delta: Int) {
        val s = _state.value ?: return
        if (s.finished) return
        // The index is clamped to the list, so index 1 with delta -5 gives 0. play never stores an
        // empty list.
        _state.value = s.copy(index = (s.index + delta).coerceIn(0, s.items.size - 1))
        // When paused, only the index moves, and resume reads from there.
        if (s.playing) run()
    }

    fun stop() {
        job?.cancel(); job = null
        speaker?.shutdown(); speaker = null
        _state.value = null
    }
}

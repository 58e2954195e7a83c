package com.welneria.fitnessgym.timer

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.welneria.fitnessgym.R
import com.welneria.fitnessgym.data.AppClock
import com.welneria.fitnessgym.mind.MindTimerService
import com.welneria.fitnessgym.mind.Sound
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** One rest between sets: wall time it ends, its length and what comes next. */
data class RestState(val endsAt: Long, val totalSec: Int, val label: String)

/** The rest timer: a wall-clock countdown with a notification, ending with [Sound.endAlert]. */
object RestTimer {
    private const val ID = 8
    private val _state = MutableStateFlow<RestState?>(null)
    val state: StateFlow<RestState?> = _state

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    fun start(ctx: Context, seconds: Int, label: String) {
        // For example, 90 s started now ends at now + 90 000 ms.
        _state.value = RestState(AppClock.now() + seconds * 1000L, seconds, label)
        // The application context is used because the loop outlives the caller.
        watch(ctx.applicationContext)
    }

    /** Adds or takes [deltaSec] seconds (−15 / +15); the end never moves before now. */
    fun adjust(ctx: Context, deltaSec: Int) {
        val s = _state.value ?: return
        // With 10 s left and −15, the end becomes now, and the next check ends the rest.
        _state.value = s.copy(endsAt = maxOf(AppClock.now(), s.endsAt + deltaSec * 1000L))
        watch(ctx.applicationContext)
    }

    fun stop(ctx: Context) {
        job?.cancel(); job = null
        _state.value = null
        ctx.getSystemService(NotificationManager::class.java)!!.cancel(ID)
    }

    /**
     * This is never negative, and it is 0 with no rest running.
     */
    fun remainingMs(): Long = _state.value?.let { (it.endsAt - AppClock.now()).coerceAtLeast(0) } ?: 0

    /** Once the time is up: the end alert rings and the rest is over. True when it ended now. */
    fun checkDone(ctx: Context): Boolean {
        val s = _state.value ?: return false
        if (AppClock.now() < s.endsAt) return false
        // The state is cleared before the alert, so a second check returns false and the alert
        // rings once.
        _state.value = null
        ctx.getSystemService(NotificationManager::class.java)!!.cancel(ID)
        Sound.endAlert(ctx)
        return true
    }

    private fun watch(ctx: Context) {
        val s = _state.value ?: return
        MindTimerService.channel(ctx)
        // The chronometer counts down to [RestState.endsAt] itself, so this notification is posted
        // once per start or adjust, not each second.
        ctx.getSystemService(NotificationManager::class.java)!!.notify(ID, NotificationCompat.Builder(ctx, MindTimerService.CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_timer)
            .setContentTitle("Rest")
            .setContentText(s.label)
            .setWhen(s.endsAt).setUsesChronometer(true).setChronometerCountDown(true)
            .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(MindTimerService.openApp(ctx))
            .build())
        // The old watcher is replaced, so an adjust never leaves two loops.
        job?.cancel()
        job = scope.launch {
            // The loop sleeps until the end, but between 50 ms and 1 s each time. With 300 ms left
            // it sleeps 300 ms.
            while (_state.value != null && !checkDone(ctx)) delay(remainingMs().coerceIn(50, 1000))
        }
    }
}

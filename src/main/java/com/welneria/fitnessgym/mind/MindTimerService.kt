/*
 * Keeps the shared MindTimer running as a foreground service, checking it once a second and
 * refreshing its notification. onStartCommand puts the service in the foreground first and then
 * starts the ticker coroutine only if none is active. Each tick calls MindTimer.checkInterval and
 * then MindTimer.checkDone, and reposts the notification under the same ID. The loop ends when the
 * timer state is null or checkDone returns true, and then stopSelf runs. The companion's channel
 * and openApp are also used by RestTimer and PepReminder.
 */
package com.welneria.fitnessgym.mind

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.welneria.fitnessgym.MainActivity
import com.welneria.fitnessgym.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps [MindTimer] alive with the screen off: a foreground notification with the label and the
 * time left, the interval bells and the end alert. Stops itself once the timer is done or gone.
 */
class MindTimerService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Default keeps the loop
     * off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The ticker is held here so that a repeated start command does not launch a second loop.
     */
    private var ticker: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = notification(this)
        // This runs on every start command, before the loop. From Q on, the call also passes a
        // foreground service type, here media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(ID, n)
        // The check "!= true" also covers a null or finished job, so a new loop starts only then.
        // A second start while ticking only reposts the notification.
        if (ticker?.isActive != true) ticker = scope.launch {
            while (true) {
                // A null state means the timer is gone. The loop breaks, and the service stops
                // itself.
                if (MindTimer.state.value == null) break
                MindTimer.checkInterval(this@MindTimerService)
                // checkInterval runs before checkDone, so the interval check still happens on the
                // final tick.
                if (MindTimer.checkDone(this@MindTimerService)) break
                // Reposting under the same ID replaces the notification, and setOnlyAlertOnce
                // keeps these updates silent.
                getSystemService(NotificationManager::class.java)!!.notify(ID, notification(this@MindTimerService))
                // Missed ticks do no harm because the shown time comes from remainingMs, not from
                // counting ticks.
                delay(1000)
            }
            stopSelf()
        }
        // NOT_STICKY means the system does not recreate the service after it is killed.
        return START_NOT_STICKY
    }

    /**
     * Cancelling the scope stops the ticker when the service is destroyed.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    companion object {
        const val ID = 7
        const val CHANNEL = "timer"

        /** Creates the timers' notification channel (once; later calls change nothing). */
        fun channel(ctx: Context) {
            // Channels exist only from Android O on. IMPORTANCE_LOW shows the notifications
            // without sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel(CHANNEL, "Timers", NotificationManager.IMPORTANCE_LOW))
        }

        /** Opens the app when a notification is tapped. */
        fun openApp(ctx: Context): PendingIntent = PendingIntent.getActivity(ctx, 0,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)

        /**
         * Calls channel first, so the channel exists whoever posts first. Remaining time is in
         * whole seconds, so 125 s reads "2:05 left". A null state gives the title "Meditation".
         */
        private fun notification(ctx: Context): Notification {
            channel(ctx)
            val s = MindTimer.state.value
            val left = MindTimer.remainingMs() / 1000
            return NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_timer)
                .setContentTitle(s?.label ?: "Meditation")
                .setContentText(if (s?.paused == true) "Paused · %d:%02d left".format(left / 60, left % 60)
                    else "%d:%02d left".format(left / 60, left % 60))
                .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(openApp(ctx))
                .build()
        }
    }
}

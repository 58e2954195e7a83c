package com.welneria.fitnessgym.mind

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.welneria.fitnessgym.R
import com.welneria.fitnessgym.data.AppClock
import java.time.LocalTime

/** The daily pep talk reminder: an alarm at a time of day that posts a notification opening the app. */
class PepReminder : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        MindTimerService.channel(ctx)
        ctx.getSystemService(NotificationManager::class.java)!!.notify(ID, NotificationCompat.Builder(ctx, MindTimerService.CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_timer)
            .setContentTitle("Your daily pep talk")
            .setContentText("A few kind words, read aloud.")
            .setAutoCancel(true).setContentIntent(MindTimerService.openApp(ctx))
            .build())
    }

    companion object {
        const val ID = 9

        /** Sets the daily alarm at [minuteOfDay] (minutes after midnight), or cancels it when [on] is false. */
        fun schedule(ctx: Context, on: Boolean, minuteOfDay: Int) {
            val am = ctx.getSystemService(AlarmManager::class.java)!!
            // The same request code and intent every time let [cancel] find the alarm set earlier.
            val pi = PendingIntent.getBroadcast(ctx, ID, Intent(ctx, PepReminder::class.java), PendingIntent.FLAG_IMMUTABLE)
            // Any earlier alarm is always removed first, so turning the reminder off or changing
            // its time never leaves two alarms.
            am.cancel(pi)
            if (!on) return
            val today = AppClock.today()
            // For example, 450 gives 7:30 in the app's zone.
            var at = today.atTime(LocalTime.of(minuteOfDay / 60, minuteOfDay % 60)).atZone(AppClock.zone)
            // A time already past today moves to tomorrow, so the alarm does not fire at once.
            if (at.toInstant().toEpochMilli() <= AppClock.now()) at = at.plusDays(1)
            // The alarm is inexact, so the system may deliver it later than the set time.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, at.toInstant().toEpochMilli(), AlarmManager.INTERVAL_DAY, pi)
        }
    }
}

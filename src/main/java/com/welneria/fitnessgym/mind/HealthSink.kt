package com.welneria.fitnessgym.mind

import android.content.Context
import android.content.pm.PackageManager

/** One health-platform destination for mindfulness sessions. */
interface HealthSink {
    /** The runtime permissions to request to write. */
    val permissions: Set<String>

    /** This sink's availability on this device. */
    fun status(ctx: Context): HealthStatus

    /** True once the user has granted every [permissions] entry. */
    @Throws(PackageManager.NameNotFoundException::class)
    suspend fun hasPermission(ctx: Context): Boolean

    /** Write the sessions. */
    suspend fun write(ctx: Context, sessions: List<MindfulSession>)
}

package com.welneria.fitnessgym.mind

import android.content.Context
import com.welneria.fitnessgym.data.AppClock
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Time spent on mindful practices. Every one of them is a Mindfulness Session.
 * Floor is 1 minute.
 */
class MindfulLog private constructor(private val app: Context) {

    private val prefs = app.getSharedPreferences("mindful", Context.MODE_PRIVATE)
    private val _sessions = MutableStateFlow(read())
    val sessions: StateFlow<List<MindfulSession>> = _sessions

    /** Off by default. Nothing leaves the phone until the user asks. */
    private val _enabled = MutableStateFlow(prefs.getBoolean("hc_on", false))
    val enabled: StateFlow<Boolean> = _enabled

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val lock = Mutex()

    /** Append, persist, try to send. Always saves the local row first. */
    fun record(kind: MindfulKind, title: String, startMs: Long, endMs: Long) {
        // Shorter than one minute is dropped, never stored, so every stored session counts at
        // least 1 minute.
        if (endMs - startMs < 60_000) return
        // Skip a session already recorded with the same start.
        if (_sessions.value.any { it.startMs == startMs }) return
        // startMs doubles as the session key; only the newest 1000 are kept, so the oldest, synced
        // or not, is dropped once full.
        _sessions.update { (it + MindfulSession(startMs, endMs, kind, title)).takeLast(1000) }
        write()
        // The local row is already written above, so a failed send loses nothing.
        if (_enabled.value) scope.launch { sync() }
    }

    /** Turning this on means "go ask". Turning it off never touches data already sent. */
    fun setEnabled(on: Boolean) {
        _enabled.value = on
        prefs.edit().putBoolean("hc_on", on).apply()
        _error.value = null
        if (on) scope.launch { sync() }
    }

    fun setError(e: String?) { _error.value = e }

    val pending: Int get() = _sessions.value.count { !it.synced }

    /** Send everything not yet sent. Idempotent. */
    suspend fun sync(): Boolean = lock.withLock {
        // Checked again inside the lock, since the switch may have been turned off while this call
        // waited.
        if (!_enabled.value) return false
        val due = _sessions.value.filter { !it.synced }
        if (due.isEmpty()) return true
        // A thrown check counts as "unknown" and reports HC-005, not a revoked permission.
        val granted = try { sink.hasPermission(app) } catch (_: Exception) { null }
        if (granted == null) return notTaken(due.size)
        if (!granted) {
            // Write permission was revoked.
            _error.value = "HC-004: Fitness Gym can't write to Health Connect any more. Turn the switch off and on, then tap Allow."
            return false
        }
        try {
            sink.write(app, due)
        } catch (_: Exception) {
            // Nothing is marked synced; the sessions are sent again next time.
            return notTaken(due.size)
        }
        // Only the rows taken at the start are marked; sessions added during the write stay
        // unsynced for the next call.
        val sent = due.map { it.startMs }.toSet()
        // Matched by startMs, which record() keeps unique, so each sent row is marked exactly
        // once.
        _sessions.update { all -> all.map { if (it.startMs in sent) it.copy(synced = true) else it } }
        write()
        _error.value = null
        true
    }

    private fun notTaken(n: Int): Boolean {
        // Example: n = 1 gives "1 session", n = 3 gives "3 sessions".
        _error.value = "HC-005: Health Connect didn't take $n session${if (n > 1) "s" else ""}. " +
            "They're saved here and will be sent next time."
        return false
    }

    /** Minutes logged since this week's Monday. */
    fun minutesInWeek(today: LocalDate): Int {
        // previousOrSame keeps a Monday as its own week start; a Sunday maps back six days.
        val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // Sessions only need to start on or after Monday; dates after today are counted too.
        return _sessions.value.filter { !AppClock.dateOf(it.startMs).isBefore(monday) }.sumOf { it.minutes }
    }

    /**
     * Any bad row, such as an unknown kind name, empties the whole list rather than keeping the
     * readable rows.
     */
    private fun read(): List<MindfulSession> = runCatching {
        val a = JSONArray(prefs.getString("sessions", "[]"))
        (0 until a.length()).map {
            a.getJSONObject(it).run {
                MindfulSession(getLong("s"), getLong("e"),
                    MindfulKind.valueOf(getString("k")), optString("t"), optBoolean("ok"))
            }
        }
    }.getOrDefault(emptyList())

    @Synchronized private fun write() {
        val a = JSONArray()
        _sessions.value.forEach {
            a.put(JSONObject().put("s", it.startMs).put("e", it.endMs)
                .put("k", it.kind.name).put("t", it.title).put("ok", it.synced))
        }
        // apply() writes in the background; a crash right after can lose the latest change.
        prefs.edit().putString("sessions", a.toString()).apply()
    }

    companion object {
        @Volatile private var INSTANCE: MindfulLog? = null

        /** Where sessions are written. Replaceable; reset() restores Health Connect. */
        @Volatile var sink: HealthSink = HealthConnectSink

        /**
         * SupervisorJob keeps one failed sync from cancelling later launches.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        fun get(ctx: Context) = INSTANCE ?: synchronized(this) {
            INSTANCE ?: MindfulLog(ctx.applicationContext).also { INSTANCE = it }
        }

        /** Clears all local sessions and restores the default sink. */
        fun reset(ctx: Context) {
            // commit() blocks so the cleared file is on disk before a new instance reads it.
            ctx.getSharedPreferences("mindful", Context.MODE_PRIVATE).edit().clear().commit()
            // A later get() builds a fresh log from the cleared prefs.
            INSTANCE = null
            sink = HealthConnectSink
        }

        /** Records a finished practice; endMs defaults to now. */
        fun record(ctx: Context, kind: MindfulKind, title: String, startMs: Long, endMs: Long = AppClock.now()) {
            get(ctx).record(kind, title, startMs, endMs)
        }

        fun statusError(s: HealthStatus) = when (s) {
            HealthStatus.READY -> null
            HealthStatus.NOT_INSTALLED ->
                "HC-001: Health Connect isn't available on this phone. On a Pixel it's under " +
                "Settings › Security & privacy › Privacy › Health Connect."
            HealthStatus.UPDATE_NEEDED ->
                "HC-002: Health Connect needs an update. Update it from the Play Store, then try again."
            HealthStatus.NO_MINDFULNESS ->
                "HC-003: This version of Health Connect can't store mindfulness yet. " +
                "Install the latest Android and Play system updates, then try again."
        }
    }
}

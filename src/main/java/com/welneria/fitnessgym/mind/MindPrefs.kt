/*
 * Persists the Mind tab's settings in a private SharedPreferences file named "mind", and exposes
 * the saved YouTube links and the chosen background sound as StateFlows seeded from storage. Link
 * and sound changes update the flow first, then write JSON or an encoded string with apply().
 * Breath holds are stored twice: as a capped flat list and as capped time-stamped sessions, both
 * parsed again on every read. One instance is shared through get(), and reset() clears the file
 * and drops that instance.
 */
package com.welneria.fitnessgym.mind

import android.content.Context
import android.content.SharedPreferences

import com.welneria.fitnessgym.core.HoldSession
import com.welneria.fitnessgym.core.YouTube
import com.welneria.fitnessgym.data.AppClock

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONArray
import org.json.JSONObject

/** Small persistent store for the Mind tab: saved videos, chosen sound, hold history. */
class MindPrefs private constructor(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("mind", Context.MODE_PRIVATE)

    private val _links = MutableStateFlow(readLinks())
    val links: StateFlow<List<SavedLink>> = _links
    /**
     * Declared after _links because readSound looks up _links.value to restore a saved video
     * sound.
     */
    private val _sound = MutableStateFlow(readSound())
    val sound: StateFlow<BgSound> = _sound

    /* Generic typed setting accessors. */
    fun int(key: String, def: Int) = prefs.getInt(key, def)
    fun putInt(key: String, v: Int) = prefs.edit().putInt(key, v).apply()
    fun bool(key: String, def: Boolean) = prefs.getBoolean(key, def)
    fun putBool(key: String, v: Boolean) = prefs.edit().putBoolean(key, v).apply()
    fun float(key: String, def: Float) = prefs.getFloat(key, def)
    fun putFloat(key: String, v: Float) = prefs.edit().putFloat(key, v).apply()

    /** Returns null on success, or an SND-001 error message for a non-YouTube link. */
    fun addLink(url: String, title: String): String? {
        val id = YouTube.videoId(url)
            ?: return "SND-001: That doesn't look like a YouTube link. Copy it from YouTube's Share button."
        // A blank title falls back to "YouTube <id>", and any title is cut to 60 characters.
        val link = SavedLink(title.trim().ifEmpty { "YouTube $id" }.take(60), url.trim())
        // Entries with the same videoId are dropped, so re-adding a video replaces its old entry
        // and moves it to the front.
        _links.value = (listOf(link) + _links.value.filter { it.videoId != id })
        // A newly added link also becomes the selected background sound.
        writeLinks(); setSound(BgSound.Video(link))
        return null
    }

    fun removeLink(l: SavedLink) {
        _links.value = _links.value.filter { it != l }; writeLinks()
        // If the removed link was playing, the sound falls back to None so the stored sound never
        // names a deleted link.
        if ((_sound.value as? BgSound.Video)?.link == l) setSound(BgSound.None)
    }

    fun setSound(s: BgSound) {
        _sound.value = s
        prefs.edit().putString("sound", when (s) {
            // The encoding is decoded by readSound; for example, Tone(432) is stored as
            // "tone:432".
            BgSound.None -> "none"; is BgSound.Tone -> "tone:${s.hz}"; is BgSound.Video -> "yt:${s.link.url}"
        }).apply()
    }

    /* Breath holds: a flat list of the last 300 holds plus time-stamped sessions (last 120). */
    fun holds(): List<Long> = runCatching {
        // Any parse failure yields an empty list instead of throwing.
        val a = JSONArray(prefs.getString("holds", "[]")); (0 until a.length()).map { a.getLong(it) }
    }.getOrDefault(emptyList())

    fun addHolds(h: List<Long>, atMs: Long = AppClock.now()) {
        if (h.isEmpty()) return
        // Example: 295 stored plus 10 new makes 305, and takeLast keeps the newest 300, dropping
        // the 5 oldest.
        val flat = (holds() + h).takeLast(300)
        // Each call adds one session stamped atMs, and only the newest 120 sessions are kept.
        val sessions = (holdSessions() + HoldSession(atMs, h)).takeLast(120)
        // Both keys go through one editor, so they are written together.
        prefs.edit()
            .putString("holds", JSONArray(flat).toString())
            .putString("wh_sessions", JSONArray().apply { for (s in sessions) put(JSONObject().put("at", s.atMs).put("h", JSONArray(s.holdsMs))) }.toString())
            .apply()
    }

    fun holdSessions(): List<HoldSession> = runCatching {
        val a = JSONArray(prefs.getString("wh_sessions", "[]"))
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i); HoldSession(o.getLong("at"), o.getJSONArray("h").let { ja -> (0 until ja.length()).map { ja.getLong(it) } })
        }
    }.getOrDefault(emptyList())

    private fun readLinks(): List<SavedLink> = runCatching {
        val a = JSONArray(prefs.getString("links", "[]"))
        (0 until a.length()).map { i -> val o = a.getJSONObject(i); SavedLink(o.getString("title"), o.getString("url")) }
    }.getOrDefault(emptyList())

    private fun writeLinks() = prefs.edit().putString("links",
        JSONArray().apply { for (l in _links.value) put(JSONObject().put("title", l.title).put("url", l.url)) }.toString()
    ).apply()

    private fun readSound(): BgSound {
        val raw = prefs.getString("sound", "none") ?: "none"
        return when {
            // A tone value that isn't an integer falls back to None.
            raw.startsWith("tone:") -> raw.removePrefix("tone:").toIntOrNull()?.let(BgSound::Tone) ?: BgSound.None
            // A video sound is restored only if a saved link has exactly the same url.
            raw.startsWith("yt:") -> _links.value.find { it.url == raw.removePrefix("yt:") }?.let(BgSound::Video) ?: BgSound.None
            else -> BgSound.None
        }
    }

    companion object {
        @Volatile private var inst: MindPrefs? = null
        /**
         * Double-checked locking builds a single instance, and it holds the application context
         * rather than the caller's context.
         */
        fun get(ctx: Context): MindPrefs =
            inst ?: synchronized(this) { inst ?: MindPrefs(ctx.applicationContext).also { inst = it } }

        /** Wipes all mind settings and drops the cached instance. */
        fun reset(ctx: Context) { ctx.getSharedPreferences("mind", Context.MODE_PRIVATE).edit().clear().commit(); inst = null }
    }
}

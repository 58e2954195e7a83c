package com.welneria.fitnessgym.mind

import android.content.Context
import android.content.SharedPreferences
import com.welneria.fitnessgym.data.AppClock
import java.time.LocalDate
import java.util.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * App-private storage for the viewer's own messages, the hidden starters, the favorites
 * used by the "my daily pep" mix, and the listening streak. Nothing leaves the device.
 */
class PepStore private constructor(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("pep", Context.MODE_PRIVATE)

    private val _messages = MutableStateFlow(load())
    val messages: StateFlow<List<PepMessage>> = _messages

    private val _favs = MutableStateFlow(set("favs"))
    val favs: StateFlow<Set<String>> = _favs

    /** Generic integer key/value storage in the same private prefs file. */
    fun int(key: String, def: Int): Int = prefs.getInt(key, def)
    fun putInt(key: String, v: Int) { prefs.edit().putInt(key, v).apply() }

    // ---- Saving the viewer's own message ----
    fun save(text: String, category: PepCategory, editId: String? = null): String? {
        val t = text.trim()
        // Limits apply to the trimmed text; a message string means rejected, null means saved.
        if (t.length < 3) return "PEP-001: Write a few words first."
        if (t.length > 600) return "PEP-001: Keep it under 600 characters (split it into two messages)."
        val own = own().toMutableList()
        // A null or unmatched editId finds nothing, so the text is stored as a new message at the
        // top.
        val idx = own.indexOfFirst { it.id == editId }
        if (idx >= 0) own[idx] = own[idx].copy(text = t, category = category)
        else own.add(0, PepMessage("u${AppClock.now()}", t, category))
        writeOwn(own); reload(); return null
    }

    fun remove(m: PepMessage) {
        if (m.mine) writeOwn(own().filterNot { it.id == m.id })
        // Removing a starter hides it (restorable).
        else putSet("hidden", set("hidden") + m.id)
        reload()
    }

    fun restoreStarters() { putSet("hidden", emptySet()); reload() }
    val hiddenCount: Int get() = set("hidden").size

    // ---- Favorites (the "my daily pep" mix is built from these) ----
    fun toggleFav(id: String) {
        _favs.value = if (id in _favs.value) _favs.value - id else _favs.value + id
        putSet("favs", _favs.value)
    }

    /** The viewer's daily pep mix: their own + favorites first, topped up deterministically
     *  from the library per the calendar day. Pure → unit-testable with an injected date. */
    fun dailyMix(today: LocalDate, size: Int = 10,
                 all: List<PepMessage> = _messages.value, favs: Set<String> = _favs.value): List<PepMessage> {
        val personal = all.filter { it.mine || it.id in favs }
        // Seeding java.util.Random with the epoch day gives the same top-up order all day and a
        // different one the next day.
        val pool = all.filterNot { it in personal }.shuffled(Random(today.toEpochDay()))
        // When personal already has size or more entries nothing is added, so the mix can be
        // longer than size.
        return personal + pool.take((size - personal.size).coerceAtLeast(0))
    }

    // ---- Streak — calendar days the viewer listened ----
    fun markListened(d: LocalDate) { putSet("days", (set("days") + d.toString()).sortedDescending().take(400).toSet()) }

    fun streak(today: LocalDate): Int {
        // Unparseable stored days are skipped rather than breaking the count.
        val days = set("days").mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }.toSet()
        // With Mon, Tue and Wed stored and today Thu not yet listened, counting starts at Wed and
        // returns 3.
        var c = 0; var d = if (today in days) today else today.minusDays(1)   // today may not be listened yet
        while (d in days) { c++; d = d.minusDays(1) }
        return c
    }

    fun listenedOn(d: LocalDate): Boolean = d.toString() in set("days")

    // ---- persistence ----
    private fun own(): List<PepMessage> = runCatching {
        // Any malformed entry or unknown category name empties the whole list, not just that
        // entry.
        val arr = JSONArray(prefs.getString("own", "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            PepMessage(o.getString("id"), o.getString("text"), PepCategory.valueOf(o.getString("cat")))
        }
    }.getOrDefault(emptyList())

    private fun writeOwn(l: List<PepMessage>) {
        val arr = JSONArray(); l.forEach { arr.put(JSONObject().put("id", it.id).put("text", it.text).put("cat", it.category.name)) }
        prefs.edit().putString("own", arr.toString()).apply()
    }

    private fun load(): List<PepMessage> {
        val hidden = set("hidden")
        // Own messages always come before the visible starters.
        return own() + PepStarter.all.filterNot { it.id in hidden }
    }

    private fun reload() { _messages.value = load() }
    /** getStringSet's result must not be modified; always work on a copy and putSet() it. */
    private fun set(k: String) = prefs.getStringSet(k, emptySet())?.toSet() ?: emptySet()
    private fun putSet(k: String, v: Set<String>) = prefs.edit().putStringSet(k, v).apply()

    companion object {
        @Volatile private var inst: PepStore? = null
        // The application context is stored so the singleton never holds an Activity.
        fun get(ctx: Context): PepStore = inst ?: synchronized(this) {
            inst ?: PepStore(ctx.applicationContext).also { inst = it }
        }
        /** Clears the stored data and drops the singleton so the next get() builds a fresh one. */
        fun reset(ctx: Context) {
            // commit() writes synchronously, so the file is empty before the instance is dropped;
            // a PepStore already obtained keeps its old state.
            ctx.getSharedPreferences("pep", Context.MODE_PRIVATE).edit().clear().commit()
            inst = null
        }
    }
}

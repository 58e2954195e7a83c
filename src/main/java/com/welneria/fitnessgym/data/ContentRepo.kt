/*
 * Loads the exercise library from a pipe-separated asset once per process and indexes it by id.
 * parse turns each non-comment line into an Exercise with its primary and secondary muscle sets,
 * implement, unilateral flag and interest tags.
 */
package com.welneria.fitnessgym.data

import android.content.Context
import com.welneria.fitnessgym.anim.Activation
import com.welneria.fitnessgym.core.Interest
import com.welneria.fitnessgym.core.Tracking

/** One exercise of the library. */
data class Exercise(
    val id: String, val name: String, val tracking: Tracking, val activation: Activation, val tags: Set<Interest>,
)

/** The exercise library, read once from the app's `exercises.txt` asset. */
class ContentRepo(val exercises: List<Exercise>) {
    private val byId = exercises.associateBy { it.id }

    fun exercise(id: String): Exercise? = byId[id]

    companion object {
        @Volatile private var inst: ContentRepo? = null

        /**
         * The unlocked read returns the cached library; the re-check inside the lock keeps two
         * threads from parsing the asset twice.
         */
        fun get(ctx: Context): ContentRepo = inst ?: synchronized(this) {
            inst ?: ContentRepo(parse(ctx.assets.open("exercises.txt").bufferedReader().use { it.readText() }))
                .also { inst = it }
        }

        /** Lines of `id|name|tracking|primary|secondary|implement|unilateral|tags`; `#` starts a comment. */
        fun parse(text: String): List<Exercise> = text.lines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { line ->
                val f = line.split('|')
                // Splits a comma field and drops blanks, so an empty field gives an empty set.
                fun set(i: Int) = f[i].split(',').filter { it.isNotBlank() }.toSet()
                // Tags that match no Interest are dropped.
                Exercise(f[0], f[1], Tracking.valueOf(f[2]),
                    Activation(set(3), set(4), f[5], f[6] == "1"),
                    set(7).mapNotNull { t -> Interest.entries.find { it.tag == t } }.toSet())
            }
    }
}

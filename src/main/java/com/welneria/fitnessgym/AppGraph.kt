package com.welneria.fitnessgym

import android.content.Context
import androidx.room.Room
import com.welneria.fitnessgym.data.ContentRepo
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.GymDatabase

/** One database and one exercise library for the process. */
object AppGraph {
    /** True in the app; tests may turn it off (no permission prompts then). */
    @Volatile var animations: Boolean = true

    @Volatile private var repo: GymRepo? = null
    @Volatile private var app: Context? = null

    /**
     * Keyed on the application context; a call with a different one builds a new repository, with
     * its own database handle, and replaces the cached pair.
     */
    fun repo(ctx: Context): GymRepo = synchronized(this) {
        val a = ctx.applicationContext
        // Reuses the cached repository only when it was built for this same application context.
        repo?.takeIf { app === a } ?: GymRepo(
            Room.databaseBuilder(a, GymDatabase::class.java, "gym.db").build().dao(), ContentRepo.get(a),
        ).also { repo = it; app = a }
    }
}

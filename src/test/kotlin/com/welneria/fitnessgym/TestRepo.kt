package com.welneria.fitnessgym

import androidx.room.Room
import com.welneria.fitnessgym.data.ContentRepo
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.GymDatabase
import org.robolectric.RuntimeEnvironment

/** A repository over a new in-memory database and the app's own exercise library. */
fun testRepo(): GymRepo {
    val app = RuntimeEnvironment.getApplication()
    // Every call builds a new in-memory database, so tests share no rows.
    return GymRepo(Room.inMemoryDatabaseBuilder(app, GymDatabase::class.java).build().dao(), ContentRepo.get(app))
}

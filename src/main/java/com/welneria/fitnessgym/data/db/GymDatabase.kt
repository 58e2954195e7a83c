package com.welneria.fitnessgym.data.db

import androidx.room.RoomDatabase

/** Room database, version 1, with the six tables of [GymDatabase_Impl]. */
abstract class GymDatabase : RoomDatabase() {
    /**
     * Room generates the body of this accessor in its implementation class.
     */
    abstract fun dao(): GymDao
}

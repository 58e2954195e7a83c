package com.welneria.fitnessgym.data.db

import kotlinx.coroutines.flow.Flow

/** The queries [com.welneria.fitnessgym.data.GymRepo] runs; implemented by [GymDao_Impl]. */
interface GymDao {
    /**
     * Emits profile row 1, or null, and emits again whenever the profile table changes.
     */
    fun profileFlow(): Flow<ProfileEntity?>
    suspend fun profile(): ProfileEntity?
    suspend fun saveProfile(p: ProfileEntity)

    /**
     * Ordered by dayIndex, so list index and dayIndex agree after a full rebuild.
     */
    suspend fun planDays(): List<PlanDayEntity>
    suspend fun planSlots(dayId: Long): List<PlanSlotEntity>
    /**
     * Deletes the plan days.
     */
    suspend fun clearPlan()
    suspend fun insertPlanDay(d: PlanDayEntity): Long
    suspend fun insertPlanSlot(s: PlanSlotEntity): Long

    /** Sessions with [status], their exercises by position and sets by index; re-emits on change. */
    fun sessionsFlow(status: String): Flow<List<SessionFull>>
    /**
     * Null when no session has [id].
     */
    suspend fun session(id: Long): SessionFull?
    suspend fun insertSession(s: SessionEntity): Long
    suspend fun updateSession(s: SessionEntity)
    /**
     * Removes the session row by id.
     */
    suspend fun deleteSession(id: Long)

    /**
     * Null when no row has [id]; ids start from 1, so 0 never matches.
     */
    suspend fun sessionExercise(id: Long): SessionExerciseEntity?
    suspend fun sessionExercises(sessionId: Long): List<SessionExerciseEntity>
    suspend fun insertSessionExercise(e: SessionExerciseEntity): Long
    suspend fun updateSessionExercise(e: SessionExerciseEntity)
    suspend fun deleteSessionExercise(id: Long)

    suspend fun set(id: Long): SetLogEntity?
    suspend fun sets(seId: Long): List<SetLogEntity>
    suspend fun insertSet(s: SetLogEntity): Long
    suspend fun updateSet(s: SetLogEntity)
    suspend fun deleteSet(id: Long)

    /** Every done set of [exerciseId], in any session. */
    suspend fun history(exerciseId: String): List<HistoryRow>
}

package com.welneria.fitnessgym.data.db

/** The one profile row (id 1): settings as JSON, onboarding flag, plan seed, next plan day, XP. */
data class ProfileEntity(
    val id: Long, val settingsJson: String, val onboarded: Boolean, val planSeed: Long,
    val nextDay: Int, val xp: Int, val createdAt: Long,
)

/**
 * An id of 0 lets the database assign a new one on insert.
 */
data class PlanDayEntity(val id: Long = 0, val dayIndex: Int, val name: String, val focus: String)

/**
 * role is "main" or "finisher"; repMin, repMax and seconds are 0 where the tracking does not use
 * them.
 */
data class PlanSlotEntity(
    val id: Long = 0, val dayId: Long, val position: Int, val exerciseId: String, val sets: Int,
    val repMin: Int, val repMax: Int, val rir: Int, val restSec: Int, val seconds: Int,
    val role: String, val tracking: String,
)

/** A workout; [status] is "active" or "done". */
data class SessionEntity(
    val id: Long = 0, val planDayIndex: Int?, val title: String, val startedAt: Long,
    val endedAt: Long? = null, val status: String = "active", val xpEarned: Int = 0,
)

/**
 * Copied from a plan slot when added, so later plan rebuilds do not change a workout already
 * started.
 */
data class SessionExerciseEntity(
    val id: Long = 0, val sessionId: Long, val position: Int, val exerciseId: String,
    val targetSets: Int, val repMin: Int, val repMax: Int, val rir: Int, val restSec: Int,
    val seconds: Int, val tracking: String, val note: String, val skipped: Boolean = false,
)

/** One set; [unit] is a `core.Units` name, [pr] the records it set, joined by ", ". */
data class SetLogEntity(
    val id: Long = 0, val sessionExerciseId: Long, val setIndex: Int, val weight: Double?,
    val unit: String, val reps: Int?, val seconds: Int?, val rir: Int?, val done: Boolean = false,
    val completedAt: Long? = null, val pr: String? = null,
)

/**
 * [sets] are ordered by setIndex.
 */
data class SessionExerciseWithSets(val ex: SessionExerciseEntity, val sets: List<SetLogEntity>)

/**
 * [exercises] are ordered by position.
 */
data class SessionFull(val session: SessionEntity, val exercises: List<SessionExerciseWithSets>)

/** One done set of an exercise with the session it was logged in. */
data class HistoryRow(val set: SetLogEntity, val sessionId: Long, val startedAt: Long)

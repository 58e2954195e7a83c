/*
 * Turns the DAO's rows into the training flow. Onboarding stores settings in the single profile
 * row, and buildPlan derives plan days and slots from the library. startPlanned then copies the
 * next day's slots into a session, seeding each set from suggest. completeSet and finish read that
 * session back and flag records against history, and finish credits XP and advances
 * profile.nextDay. The profile row is the shared state: its settingsJson, planSeed, nextDay and xp
 * are read here and written back by saving a modified copy of the whole row.
 */
package com.welneria.fitnessgym.data

import com.welneria.fitnessgym.core.Change
import com.welneria.fitnessgym.core.Ladder
import com.welneria.fitnessgym.core.Suggestion
import com.welneria.fitnessgym.core.Tracking
import com.welneria.fitnessgym.core.Units
import com.welneria.fitnessgym.core.UserSettings
import com.welneria.fitnessgym.data.db.GymDao
import com.welneria.fitnessgym.data.db.HistoryRow
import com.welneria.fitnessgym.data.db.PlanDayEntity
import com.welneria.fitnessgym.data.db.PlanSlotEntity
import com.welneria.fitnessgym.data.db.ProfileEntity
import com.welneria.fitnessgym.data.db.SessionEntity
import com.welneria.fitnessgym.data.db.SessionExerciseEntity
import com.welneria.fitnessgym.data.db.SessionFull
import com.welneria.fitnessgym.data.db.SetLogEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.Locale
import kotlin.random.Random

/** What finishing a workout gives: shown by the summary screen. */
data class Summary(
    val title: String, val minutes: Int, val sets: Int, val volume: Double, val unit: String,
    val records: List<String>, val xp: Int,
)

/** Result of completing a set: an error, or the new records, the rest to take and what comes next. */
data class SetResult(
    val ok: Boolean, val error: String? = null, val records: List<String> = emptyList(),
    val restSec: Int = 0, val nextLabel: String = "",
)

/** The gym's data: profile and settings, the plan, workouts and their sets, history. */
class GymRepo(private val dao: GymDao, val content: ContentRepo) {
    val profileFlow: Flow<ProfileEntity?> = dao.profileFlow()
    val settingsFlow: Flow<UserSettings?> = ProfileSettingsFlow(profileFlow)

    /** The workout in progress, or null. */
    val activeFlow: Flow<SessionFull?> = dao.sessionsFlow(ACTIVE).map { it.lastOrNull() }

    /** Finished workouts, newest first. */
    val finishedFlow: Flow<List<SessionFull>> =
        dao.sessionsFlow(DONE).map { it.sortedWith(SessionsByStartedAt()).reversed() }

    /**
     * Without a profile row the result is the defaults, as it is for broken JSON through fromJson.
     */
    suspend fun settings(): UserSettings = dao.profile()?.let { UserSettings.fromJson(it.settingsJson) } ?: UserSettings()

    /**
     * Id 1 is the only row queryProfile reads. A fresh row takes AppClock.now() as both planSeed
     * and createdAt, starts at day 0 with 0 XP and is not yet onboarded.
     */
    private suspend fun profileOrNew() =
        dao.profile() ?: ProfileEntity(1, UserSettings().toJson(), false, AppClock.now(), 0, 0, AppClock.now())

    /** First save: stores the settings, builds the plan and marks the profile onboarded. */
    suspend fun onboard(s: UserSettings) {
        // The settings must be stored before buildPlan, which reads them from the saved profile
        // and does nothing when there is none.
        dao.saveProfile(profileOrNew().copy(settingsJson = s.toJson()))
        buildPlan()
        // Re-read because buildPlan saved a new nextDay, which the earlier copy would overwrite.
        dao.saveProfile(dao.profile()!!.copy(onboarded = true))
    }

    /** Saves edited settings; the plan is built again when the days or interests changed. */
    suspend fun saveSettings(s: UserSettings) {
        val p = profileOrNew()
        val old = UserSettings.fromJson(p.settingsJson)
        dao.saveProfile(p.copy(settingsJson = s.toJson()))
        // Changes to name, units, equipment or exclusions keep the current plan.
        if (old.days != s.days || old.interests != s.interests) buildPlan()
    }

    /** Back to onboarding; the history stays. */
    suspend fun restartIntro() {
        dao.profile()?.let { dao.saveProfile(it.copy(onboarded = false)) }
    }

    /** plan_day and plan_slot rows for the training days, picked from the library by profile.planSeed. */
    suspend fun buildPlan() {
        val p = dao.profile() ?: return
        val s = UserSettings.fromJson(p.settingsJson)
        // Out-of-range counts are clamped, e.g. 7 builds six days and 1 builds two.
        val days = s.days.coerceIn(2, 6)
        // 2 or 3 days are all Full body, 4 alternate Upper and Lower, and 5 or 6 cycle Push, Pull,
        // Legs (5 gives Push, Pull, Legs, Push, Pull).
        val focuses = when {
            days <= 3 -> List(days) { "Full body" }
            days == 4 -> listOf("Upper", "Lower", "Upper", "Lower")
            else -> List(days) { listOf("Push", "Pull", "Legs")[it % 3] }
        }
        // Seeded from the profile, so the same seed, library and settings pick the same exercises;
        // a change to the pool or interests shifts the order of draws and can change later picks.
        val rnd = Random(p.planSeed)
        val pool = content.exercises.filter { it.id !in s.excluded }
        dao.clearPlan()
        focuses.forEachIndexed { i, focus ->
            val dayId = dao.insertPlanDay(PlanDayEntity(dayIndex = i, name = "Day ${i + 1} · $focus", focus = focus))
            val picked = mutableListOf<Exercise>()
            // Picks one untagged exercise per focus muscle, among those with that muscle as
            // primary and not yet chosen. A muscle with no candidate is skipped, so a day can have
            // fewer slots than muscles.
            FOCUS_MUSCLES.getValue(focus).forEach { m ->
                pool.filter { m in it.activation.primary && it.tags.isEmpty() && it !in picked }.randomOrNull(rnd)?.let { picked += it }
            }
            // Then one tagged exercise per interest, so these finishers sit after the main lifts.
            s.interests.forEach { t -> pool.filter { t in it.tags && it !in picked }.randomOrNull(rnd)?.let { picked += it } }
            picked.forEachIndexed { pos, e ->
                dao.insertPlanSlot(slotFor(e.id, e.tracking).copy(dayId = dayId, position = pos, role = if (e.tags.isEmpty()) "main" else "finisher"))
            }
        }
        // Keeps nextDay inside the new day count, e.g. nextDay 4 with three days becomes 1.
        dao.saveProfile(p.copy(nextDay = p.nextDay % days))
    }

    /** The next planned day and its slots, or null without a plan. */
    suspend fun nextDay(): Pair<PlanDayEntity, List<PlanSlotEntity>>? {
        val p = dao.profile() ?: return null
        // planDays comes ordered by dayIndex, so the modulo picks by position in that order.
        val days = dao.planDays().ifEmpty { return null }
        val day = days[p.nextDay % days.size]
        return day to dao.planSlots(day.id)
    }

    /**
     * activeFlow takes the last of the active sessions, which the DAO lists by ascending start, so
     * this is the most recently started one.
     */
    suspend fun active(): SessionFull? = activeFlow.first()

    /** Starts the next planned day (or returns the workout already in progress). */
    suspend fun startPlanned(): Long {
        // An active workout is returned instead of a second one being started.
        active()?.let { return it.session.id }
        // Without a plan this falls back to an empty quick workout.
        val (day, slots) = nextDay() ?: return startQuick()
        val id = dao.insertSession(SessionEntity(planDayIndex = day.dayIndex, title = day.name, startedAt = AppClock.now()))
        slots.forEach { addExercise(id, it) }
        return id
    }

    /** A workout with no exercises yet (or the one in progress). */
    suspend fun startQuick(): Long = active()?.session?.id
        ?: dao.insertSession(SessionEntity(planDayIndex = null, title = "Quick workout", startedAt = AppClock.now()))

    /** Adds an exercise to the workout of session exercise [seId], else to the active or a new quick one. */
    suspend fun addToWorkout(exerciseId: String, seId: Long = 0): Long {
        // When no session exercise has id seId (as with the default 0, which inserts replace with
        // an assigned id), the exercise goes to startQuick's session.
        val sessionId = dao.sessionExercise(seId)?.sessionId ?: startQuick()
        // An id missing from the library is treated as reps-only.
        return addExercise(sessionId, slotFor(exerciseId, content.exercise(exerciseId)?.tracking ?: Tracking.REPS))
    }

    private suspend fun addExercise(sessionId: Long, slot: PlanSlotEntity): Long {
        val s = settings()
        val sug = suggest(slot, s)
        // Appends after the highest position; in an empty workout the first exercise gets position
        // 0.
        val pos = (dao.sessionExercises(sessionId).maxOfOrNull { it.position } ?: -1) + 1
        val seId = dao.insertSessionExercise(SessionExerciseEntity(sessionId = sessionId, position = pos,
            exerciseId = slot.exerciseId, targetSets = slot.sets, repMin = slot.repMin, repMax = slot.repMax,
            rir = slot.rir, restSec = slot.restSec, seconds = slot.seconds, tracking = slot.tracking, note = sug.note))
        // Pre-creates slot.sets rows indexed from 0, holding the suggested values in the current
        // units and not yet done.
        repeat(slot.sets) {
            dao.insertSet(SetLogEntity(sessionExerciseId = seId, setIndex = it, weight = sug.weight, unit = s.units.name,
                reps = sug.reps, seconds = sug.seconds, rir = slot.rir))
        }
        return seId
    }

    /** Starting values from the exercise's last finished performance, on its ladder. */
    suspend fun suggest(slot: PlanSlotEntity, s: UserSettings): Suggestion {
        val tracking = Tracking.valueOf(slot.tracking)
        val weighted = tracking == Tracking.WEIGHT_REPS || tracking == Tracking.WEIGHT_TIME
        val ladder = ladder(slot.exerciseId, s)
        // A zero rep minimum or zero seconds means the slot does not track that value, so it
        // becomes null.
        val reps = slot.repMin.takeIf { it > 0 }
        val secs = slot.seconds.takeIf { it > 0 }
        // history lists finished workouts newest first, so this is the latest performance. With
        // none the suggestion is NEW, and a weighted exercise starts at the ladder's first rung.
        val last = history(slot.exerciseId).firstOrNull()?.map { it.set }
            ?: return Suggestion(if (weighted) ladder.values.firstOrNull() else null, reps, secs, Change.NEW,
                if (weighted) "First time: start light and find a weight you can move well."
                else "First time: find a pace you can keep with good form.")
        // The heaviest set leads, with a null weight counting as 0; among bodyweight sets the
        // first one wins.
        val top = last.maxBy { it.weight ?: 0.0 }
        // Converted to the current units and snapped to the nearest rung, so a weight logged in
        // other units or off the ladder still maps onto the ladder.
        val w = top.weight?.let { ladder.nearest(convert(it, Units.valueOf(top.unit), s.units)) }
        // Every set must reach repMax, with missing reps counting as 0: repMax 12 with 12, 12, 13
        // qualifies, but 12, 11, 12 does not.
        val allHit = slot.repMax > 0 && last.all { (it.reps ?: 0) >= slot.repMax }
        val up = w?.let { ladder.up(it) }
        // An all-hit weighted exercise already on the top rung (up is null) falls through to SAME.
        return when {
            allHit && up != null -> Suggestion(up, reps, secs, Change.UP,
                "Every set reached ${slot.repMax} reps last time: up to ${fmt(up)} ${s.units.label}.")
            allHit && w == null -> Suggestion(null, (top.reps ?: 0) + 1, secs, Change.UP,
                "Every set reached ${slot.repMax} reps last time: try one more.")
            else -> Suggestion(w, top.reps ?: reps, top.seconds ?: secs, Change.SAME,
                "Last time: ${describe(top)}. Match it or beat it.")
        }
    }

    /** The weights an exercise can step through with the user's equipment. */
    fun ladder(exerciseId: String, s: UserSettings): Ladder =
        Ladder.forExercise(content.exercise(exerciseId)?.activation?.implement ?: "none", s.equipment, s.units)

    suspend fun addSet(seId: Long) {
        val last = dao.sets(seId).lastOrNull()
        // Copies the previous set's values and takes the next index; an exercise without sets gets
        // index 0, null values and the settings' units.
        dao.insertSet(SetLogEntity(sessionExerciseId = seId, setIndex = (last?.setIndex ?: -1) + 1, weight = last?.weight,
            unit = last?.unit ?: settings().units.name, reps = last?.reps, seconds = last?.seconds, rir = last?.rir))
    }

    /** False when [setId] is its exercise's last set, which stays. */
    suspend fun removeSet(setId: Long): Boolean {
        val set = dao.set(setId) ?: return false
        // At least one set always stays with each exercise.
        if (dao.sets(set.sessionExerciseId).size <= 1) return false
        dao.deleteSet(setId)
        return true
    }

    /** Changes a set's values; returns the error for a value out of [Limits], else null. */
    suspend fun updateSet(setId: Long, w: Double?, r: Int?, sec: Int?, rir: Int?): String? {
        check(w, r, sec)?.let { return it }
        // A set that no longer exists is ignored without an error.
        val set = dao.set(setId) ?: return null
        dao.updateSet(set.copy(weight = w, reps = r, seconds = sec, rir = rir))
        return null
    }

    suspend fun completeSet(setId: Long, w: Double?, r: Int?, sec: Int?, rir: Int?): SetResult {
        check(w, r, sec)?.let { return SetResult(false, it) }
        val set = dao.set(setId) ?: return SetResult(false, "That set no longer exists.")
        val se = dao.sessionExercise(set.sessionExerciseId)!!
        // Every done set of this exercise across sessions, including the current workout, leaving
        // out this set itself, so completing it again does not compare against its own earlier
        // values.
        val earlier = dao.history(se.exerciseId).map { it.set }.filter { it.id != setId }
        // The first done set of an exercise never sets a record.
        val records = if (earlier.isEmpty()) emptyList() else buildList {
            val kg = w?.let { Units.valueOf(set.unit).toKg(it) } ?: 0.0
            // Weights are compared in kilograms using each set's stored unit, with 1e-6 slack so
            // conversion rounding does not make an equal weight count as heavier.
            if (kg > 0 && kg > earlier.maxOf { e -> e.weight?.let { Units.valueOf(e.unit).toKg(it) } ?: 0.0 } + 1e-6) add("Heaviest weight")
            // Rep and time records count only for sets without weight.
            if (w == null && r != null && r > earlier.maxOf { it.reps ?: 0 }) add("Most reps")
            if (w == null && sec != null && sec > earlier.maxOf { it.seconds ?: 0 }) add("Longest time")
        }
        // The records are stored on the set as one comma-joined string, which finish splits again.
        dao.updateSet(set.copy(weight = w, reps = r, seconds = sec, rir = rir, done = true,
            completedAt = AppClock.now(), pr = records.joinToString(", ").ifEmpty { null }))
        // Built after the update, so the set just completed is no longer open. Skipped exercises
        // are left out, and each open set is paired with its index within its exercise.
        val open = dao.session(se.sessionId)!!.exercises.filter { !it.ex.skipped }
            .flatMap { e -> e.sets.filter { !it.done }.map { e to e.sets.indexOf(it) } }
        // The next open set of the same exercise comes first, else the first open one in workout
        // order. With none open, the result reports the workout done with no rest.
        val (ne, i) = open.firstOrNull { it.first.ex.id == se.id } ?: open.firstOrNull()
            ?: return SetResult(true, null, records, 0, "Workout done")
        // The index is shown from 1, e.g. index 2 reads "set 3".
        return SetResult(true, null, records, se.restSec, "Next: ${name(ne.ex.exerciseId)} · set ${i + 1}")
    }

    suspend fun uncompleteSet(setId: Long) {
        // The record text is cleared too, so finish no longer counts it.
        dao.set(setId)?.let { dao.updateSet(it.copy(done = false, completedAt = null, pr = null)) }
    }

    /** Moves an exercise [delta] places; nothing happens past either end. */
    suspend fun moveExercise(seId: Long, delta: Int) {
        val se = dao.sessionExercise(seId) ?: return
        val list = dao.sessionExercises(se.sessionId)
        val i = list.indexOfFirst { it.id == seId }
        // Swaps position values with the neighbour delta places away in position order; a target
        // outside the list leaves both unchanged.
        val other = list.getOrNull(i + delta) ?: return
        dao.updateSessionExercise(se.copy(position = other.position))
        dao.updateSessionExercise(other.copy(position = se.position))
    }

    suspend fun removeExercise(seId: Long) = dao.deleteSessionExercise(seId)

    suspend fun setSkipped(seId: Long, skipped: Boolean) {
        // A skipped exercise keeps its sets, but completeSet ignores them when it looks for the
        // next set.
        dao.sessionExercise(seId)?.let { dao.updateSessionExercise(it.copy(skipped = skipped)) }
    }

    /** Never suggest [exerciseId] (or allow it again); the plan is picked again without it. */
    suspend fun exclude(exerciseId: String, on: Boolean) {
        val p = profileOrNew()
        val s = UserSettings.fromJson(p.settingsJson)
        dao.saveProfile(p.copy(settingsJson = s.copy(excluded = if (on) s.excluded + exerciseId else s.excluded - exerciseId).toJson()))
        // Rebuilding with the same seed but a changed pool can change other picks, not only the
        // excluded one.
        buildPlan()
    }

    /** The workout and all its rows are gone. */
    suspend fun discard(sessionId: Long) = dao.deleteSession(sessionId)

    suspend fun finish(sessionId: Long): Summary {
        val units = settings().units
        // An unknown session gives an empty summary and changes nothing.
        val full = dao.session(sessionId) ?: return Summary("Workout", 0, 0, 0.0, units.label, emptyList(), 0)
        val now = AppClock.now()
        val done = full.exercises.flatMap { it.sets }.filter { it.done }
        // Volume sums weight × reps over done sets, in the current units, and a set missing either
        // value adds 0. E.g. 3×10 at 50 plus 3×8 at 60 gives 1500 + 1440 = 2940.
        val volume = done.sumOf { convert(it.weight ?: 0.0, Units.valueOf(it.unit), units) * (it.reps ?: 0) }
        val records = full.exercises.flatMap { e ->
            e.sets.mapNotNull { it.pr }.flatMap { it.split(", ") }.map { "$it: ${name(e.ex.exerciseId)}" }
        }
        // E.g. 12 done sets and 2 records give 20 + 120 + 50 = 190 XP.
        val xp = 20 + 10 * done.size + 25 * records.size
        dao.updateSession(full.session.copy(endedAt = now, status = DONE, xpEarned = xp))
        dao.profile()?.let { p ->
            val days = dao.planDays().size
            // Only a workout of the day currently due advances the cycle, wrapping at the end:
            // with 4 days, nextDay 3 and planDayIndex 3 it becomes 0. A quick workout, whose index
            // is null, leaves it unchanged.
            val next = if (days > 0 && full.session.planDayIndex == p.nextDay % days) (p.nextDay + 1) % days else p.nextDay
            dao.saveProfile(p.copy(xp = p.xp + xp, nextDay = next))
        }
        // The duration is counted in whole minutes, rounded down.
        return Summary(full.session.title, ((now - full.session.startedAt) / 60_000).toInt(), done.size, volume,
            units.label, records, xp)
    }

    suspend fun session(id: Long): SessionFull? = dao.session(id)

    /** The exercise's done sets in finished workouts, one list a workout, newest first. */
    suspend fun history(exerciseId: String): List<List<HistoryRow>> {
        // The workout in progress is left out, so its sets never count as a past performance.
        val activeId = active()?.session?.id
        // Rows arrive ordered by start and set index, so each group keeps its sets in order.
        return dao.history(exerciseId).filter { it.sessionId != activeId }.groupBy { it.sessionId }.values
            .sortedWith(PerformancesByLatestStart())
    }

    fun exercise(exerciseId: String): Exercise? = content.exercise(exerciseId)

    fun name(exerciseId: String) = content.exercise(exerciseId)?.name ?: exerciseId

    /**
     * Null values pass. Values are checked in the order weight, reps, time, and the first
     * out-of-range one gives the message.
     */
    private fun check(w: Double?, r: Int?, sec: Int?): String? = when {
        w != null && (w < 0 || w > Limits.MAX_WEIGHT) -> "Weight must be from 0 to ${Limits.MAX_WEIGHT.toInt()}."
        r != null && (r < 0 || r > Limits.MAX_REPS) -> "Reps must be from 0 to ${Limits.MAX_REPS}."
        sec != null && (sec < 0 || sec > Limits.MAX_SECONDS) -> "Time must be from 0 to ${Limits.MAX_SECONDS} s."
        else -> null
    }

    companion object {
        const val ACTIVE = "active"
        const val DONE = "done"

        /**
         * Each focus that buildPlan produces is a key here, so getValue finds it.
         */
        private val FOCUS_MUSCLES = mapOf(
            "Full body" to listOf("quads", "chest", "lats", "hamstrings", "shoulders"),
            "Upper" to listOf("chest", "lats", "shoulders", "back", "biceps", "triceps"),
            "Lower" to listOf("quads", "hamstrings", "glutes", "calves"),
            "Push" to listOf("chest", "shoulders", "triceps"),
            "Pull" to listOf("lats", "back", "biceps"),
            "Legs" to listOf("quads", "hamstrings", "calves"),
        )

        /** Default sets, reps, rest and time by how an exercise is tracked. */
        fun slotFor(exerciseId: String, t: Tracking) = when (t) {
            // The positional fields are sets, repMin, repMax, rir, restSec and seconds: weighted
            // reps get 3 sets of 8–12 at RIR 2 with 90 s rest. Id, day and position stay 0 for the
            // caller to fill.
            Tracking.WEIGHT_REPS -> PlanSlotEntity(0, 0, 0, exerciseId, 3, 8, 12, 2, 90, 0, "main", t.name)
            Tracking.REPS -> PlanSlotEntity(0, 0, 0, exerciseId, 3, 8, 15, 2, 60, 0, "main", t.name)
            // Timed work has no rep range: 3 sets of 30 s with 60 s rest.
            Tracking.TIME, Tracking.WEIGHT_TIME -> PlanSlotEntity(0, 0, 0, exerciseId, 3, 0, 0, 0, 60, 30, "main", t.name)
            // Cardio is a single 600-second set with no rest.
            Tracking.CARDIO -> PlanSlotEntity(0, 0, 0, exerciseId, 1, 0, 0, 0, 0, 600, "main", t.name)
        }

        /**
         * The same unit passes through unchanged. Converting to KG uses the source's toKg; any
         * other target multiplies w by 2.20462, so 100 gives 220.462.
         */
        fun convert(w: Double, from: Units, to: Units) = if (from == to) w else if (to == Units.KG) from.toKg(w) else w * 2.20462

        /**
         * Whole numbers lose their decimals; others round to two places and drop trailing zeros,
         * e.g. 22.5 gives "22.5" and 100.0 gives "100". Locale.ROOT keeps the separator a dot.
         */
        fun fmt(w: Double) = if (w % 1.0 == 0.0) w.toInt().toString() else "%.2f".format(Locale.ROOT, w).trimEnd('0').trimEnd('.')

        /**
         * Joins only the values present, e.g. weight and reps as "60 <label> × 8 reps"; a set with
         * none reads "done".
         */
        fun describe(s: SetLogEntity): String = listOfNotNull(
            s.weight?.let { "${fmt(it)} ${Units.valueOf(s.unit).label}" }, s.reps?.let { "$it reps" }, s.seconds?.let { "$it s" },
        ).joinToString(" × ").ifEmpty { "done" }
    }
}

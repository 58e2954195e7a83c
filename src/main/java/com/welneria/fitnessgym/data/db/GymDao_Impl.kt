/*
 * Implements GymDao with SQL over Room's SQLite connection API. Writes go through per-table insert
 * and update adapters, whose bind helpers map entity fields to statement positions. Reads go
 * through one query helper that prepares, binds, steps and closes a statement, mapping each row
 * with a reader function. Each call runs in performSuspending with its own read-only and
 * transaction flags, while the two flows come from createFlow and re-run their query when a listed
 * table changes. A full session is assembled by follow-up queries on the same connection.
 */
package com.welneria.fitnessgym.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class GymDao_Impl(private val __db: RoomDatabase) : GymDao {
  private val __insertAdapterOfProfileEntity = object : EntityInsertAdapter<ProfileEntity>() {
    // INSERT OR REPLACE makes saveProfile an upsert on id, so saving a modified copy overwrites
    // the one row.
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `profile` (`id`,`settingsJson`,`onboarded`,`planSeed`,`nextDay`,`xp`,`createdAt`) VALUES (?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: ProfileEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.settingsJson)
      // Booleans are stored as 1 and 0 and read back as "not 0".
      statement.bindLong(3, if (entity.onboarded) 1L else 0L)
      statement.bindLong(4, entity.planSeed)
      statement.bindLong(5, entity.nextDay.toLong())
      statement.bindLong(6, entity.xp.toLong())
      statement.bindLong(7, entity.createdAt)
    }
  }

  private val __insertAdapterOfPlanDayEntity = object : EntityInsertAdapter<PlanDayEntity>() {
    // nullif turns an id of 0 into NULL so the database assigns one, which insertAndReturnId
    // returns. Entities built with the default id 0 therefore insert as new rows, in this and the
    // other OR ABORT inserts.
    override fun createQuery(): String =
        "INSERT OR ABORT INTO `plan_day` (`id`,`dayIndex`,`name`,`focus`) VALUES (nullif(?, 0),?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: PlanDayEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.dayIndex.toLong())
      statement.bindText(3, entity.name)
      statement.bindText(4, entity.focus)
    }
  }

  private val __insertAdapterOfPlanSlotEntity = object : EntityInsertAdapter<PlanSlotEntity>() {
    override fun createQuery(): String =
        "INSERT OR ABORT INTO `plan_slot` (`id`,`dayId`,`position`,`exerciseId`,`sets`,`repMin`,`repMax`,`rir`,`restSec`,`seconds`,`role`,`tracking`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: PlanSlotEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.dayId)
      statement.bindLong(3, entity.position.toLong())
      statement.bindText(4, entity.exerciseId)
      statement.bindLong(5, entity.sets.toLong())
      statement.bindLong(6, entity.repMin.toLong())
      statement.bindLong(7, entity.repMax.toLong())
      statement.bindLong(8, entity.rir.toLong())
      statement.bindLong(9, entity.restSec.toLong())
      statement.bindLong(10, entity.seconds.toLong())
      statement.bindText(11, entity.role)
      statement.bindText(12, entity.tracking)
    }
  }

  private val __insertAdapterOfSessionEntity = object : EntityInsertAdapter<SessionEntity>() {
    override fun createQuery(): String =
        "INSERT OR ABORT INTO `session` (`id`,`planDayIndex`,`title`,`startedAt`,`endedAt`,`status`,`xpEarned`) VALUES (nullif(?, 0),?,?,?,?,?,?)"
    // Insert and update share bindSession, whose positions 1–7 follow this column list.
    override fun bind(statement: SQLiteStatement, entity: SessionEntity) = bindSession(statement, entity)
  }

  private val __updateAdapterOfSessionEntity = object : EntityDeleteOrUpdateAdapter<SessionEntity>() {
    // The id is bound twice: once among the SET columns and again at position 8 as the WHERE key;
    // the other two update adapters do the same at 14 and 12.
    override fun createQuery(): String =
        "UPDATE OR ABORT `session` SET `id` = ?,`planDayIndex` = ?,`title` = ?,`startedAt` = ?,`endedAt` = ?,`status` = ?,`xpEarned` = ? WHERE `id` = ?"
    override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
      bindSession(statement, entity)
      statement.bindLong(8, entity.id)
    }
  }

  private val __insertAdapterOfSessionExerciseEntity = object : EntityInsertAdapter<SessionExerciseEntity>() {
    override fun createQuery(): String =
        "INSERT OR ABORT INTO `session_exercise` (`id`,`sessionId`,`position`,`exerciseId`,`targetSets`,`repMin`,`repMax`,`rir`,`restSec`,`seconds`,`tracking`,`note`,`skipped`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: SessionExerciseEntity) = bindSessionExercise(statement, entity)
  }

  private val __updateAdapterOfSessionExerciseEntity = object : EntityDeleteOrUpdateAdapter<SessionExerciseEntity>() {
    override fun createQuery(): String =
        "UPDATE OR ABORT `session_exercise` SET `id` = ?,`sessionId` = ?,`position` = ?,`exerciseId` = ?,`targetSets` = ?,`repMin` = ?,`repMax` = ?,`rir` = ?,`restSec` = ?,`seconds` = ?,`tracking` = ?,`note` = ?,`skipped` = ? WHERE `id` = ?"
    override fun bind(statement: SQLiteStatement, entity: SessionExerciseEntity) {
      bindSessionExercise(statement, entity)
      statement.bindLong(14, entity.id)
    }
  }

  private val __insertAdapterOfSetLogEntity = object : EntityInsertAdapter<SetLogEntity>() {
    override fun createQuery(): String =
        "INSERT OR ABORT INTO `set_log` (`id`,`sessionExerciseId`,`setIndex`,`weight`,`unit`,`reps`,`seconds`,`rir`,`done`,`completedAt`,`pr`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: SetLogEntity) = bindSetLog(statement, entity)
  }

  private val __updateAdapterOfSetLogEntity = object : EntityDeleteOrUpdateAdapter<SetLogEntity>() {
    override fun createQuery(): String =
        "UPDATE OR ABORT `set_log` SET `id` = ?,`sessionExerciseId` = ?,`setIndex` = ?,`weight` = ?,`unit` = ?,`reps` = ?,`seconds` = ?,`rir` = ?,`done` = ?,`completedAt` = ?,`pr` = ? WHERE `id` = ?"
    override fun bind(statement: SQLiteStatement, entity: SetLogEntity) {
      bindSetLog(statement, entity)
      statement.bindLong(12, entity.id)
    }
  }

  /**
   * Re-runs queryProfile whenever the profile table changes.
   */
  override fun profileFlow(): Flow<ProfileEntity?> = createFlow(__db, false, arrayOf("profile")) {
    _connection -> queryProfile(_connection)
  }

  /**
   * The flags are read-only and no transaction; the writes below pass false and true.
   */
  override suspend fun profile(): ProfileEntity? = performSuspending(__db, true, false) {
    _connection -> queryProfile(_connection)
  }

  override suspend fun saveProfile(p: ProfileEntity): Unit = performSuspending(__db, false, true) {
    _connection -> __insertAdapterOfProfileEntity.insert(_connection, p)
  }

  override suspend fun planDays(): List<PlanDayEntity> = performSuspending(__db, true, false) {
    // Ordered by dayIndex, which GymRepo.nextDay relies on to pick a day by position.
    _connection -> query(_connection, "SELECT * FROM plan_day ORDER BY dayIndex") { _stmt ->
      PlanDayEntity(_stmt.long("id"), _stmt.int("dayIndex"), _stmt.text("name"), _stmt.text("focus"))
    }
  }

  override suspend fun planSlots(dayId: Long): List<PlanSlotEntity> = performSuspending(__db, true, false) {
    _connection -> query(_connection, "SELECT * FROM plan_slot WHERE dayId = ? ORDER BY position", dayId) { _stmt ->
      PlanSlotEntity(_stmt.long("id"), _stmt.long("dayId"), _stmt.int("position"), _stmt.text("exerciseId"),
          _stmt.int("sets"), _stmt.int("repMin"), _stmt.int("repMax"), _stmt.int("rir"), _stmt.int("restSec"),
          _stmt.int("seconds"), _stmt.text("role"), _stmt.text("tracking"))
    }
  }

  override suspend fun clearPlan(): Unit = performSuspending(__db, false, true) {
    _connection -> execute(_connection, "DELETE FROM plan_day")
  }

  override suspend fun insertPlanDay(d: PlanDayEntity): Long = performSuspending(__db, false, true) {
    _connection -> __insertAdapterOfPlanDayEntity.insertAndReturnId(_connection, d)
  }

  override suspend fun insertPlanSlot(s: PlanSlotEntity): Long = performSuspending(__db, false, true) {
    _connection -> __insertAdapterOfPlanSlotEntity.insertAndReturnId(_connection, s)
  }

  /**
   * Watches all three tables, so editing any set or session exercise re-emits the sessions with
   * that status. Each emission re-reads every session's exercises and sets inside one transaction.
   */
  override fun sessionsFlow(status: String): Flow<List<SessionFull>> =
      createFlow(__db, true, arrayOf("session", "session_exercise", "set_log")) { _connection ->
    query(_connection, "SELECT * FROM session WHERE status = ? ORDER BY startedAt", status, read = ::readSession)
        .map { full(_connection, it) }
  }

  /**
   * Runs as a read transaction, so the session, its exercises and their sets are read together.
   */
  override suspend fun session(id: Long): SessionFull? = performSuspending(__db, true, true) { _connection ->
    query(_connection, "SELECT * FROM session WHERE id = ?", id, read = ::readSession).firstOrNull()?.let { full(_connection, it) }
  }

  override suspend fun insertSession(s: SessionEntity): Long = performSuspending(__db, false, true) {
    _connection -> __insertAdapterOfSessionEntity.insertAndReturnId(_connection, s)
  }

  override suspend fun updateSession(s: SessionEntity): Unit = performSuspending(__db, false, true) {
    _connection -> __updateAdapterOfSessionEntity.handle(_connection, s)
  }

  override suspend fun deleteSession(id: Long): Unit = performSuspending(__db, false, true) {
    _connection -> execute(_connection, "DELETE FROM session WHERE id = ?", id)
  }

  override suspend fun sessionExercise(id: Long): SessionExerciseEntity? = performSuspending(__db, true, false) {
    // Gives null when no row has the id, which GymRepo.addToWorkout uses to fall back to a quick
    // workout.
    _connection -> query(_connection, "SELECT * FROM session_exercise WHERE id = ?", id, read = ::readSessionExercise).firstOrNull()
  }

  override suspend fun sessionExercises(sessionId: Long): List<SessionExerciseEntity> =
      performSuspending(__db, true, false) { _connection -> exercisesOf(_connection, sessionId) }

  override suspend fun insertSessionExercise(e: SessionExerciseEntity): Long = performSuspending(__db, false, true) {
    _connection -> __insertAdapterOfSessionExerciseEntity.insertAndReturnId(_connection, e)
  }

  override suspend fun updateSessionExercise(e: SessionExerciseEntity): Unit = performSuspending(__db, false, true) {
    _connection -> __updateAdapterOfSessionExerciseEntity.handle(_connection, e)
  }

  override suspend fun deleteSessionExercise(id: Long): Unit = performSuspending(__db, false, true) {
    _connection -> execute(_connection, "DELETE FROM session_exercise WHERE id = ?", id)
  }

  override suspend fun set(id: Long): SetLogEntity? = performSuspending(__db, true, false) {
    _connection -> query(_connection, "SELECT * FROM set_log WHERE id = ?", id, read = ::readSetLog).firstOrNull()
  }

  /**
   * Ordered by setIndex, so GymRepo.addSet's lastOrNull is the highest index.
   */
  override suspend fun sets(seId: Long): List<SetLogEntity> = performSuspending(__db, true, false) {
    _connection -> setsOf(_connection, seId)
  }

  override suspend fun insertSet(s: SetLogEntity): Long = performSuspending(__db, false, true) {
    _connection -> __insertAdapterOfSetLogEntity.insertAndReturnId(_connection, s)
  }

  override suspend fun updateSet(s: SetLogEntity): Unit = performSuspending(__db, false, true) {
    _connection -> __updateAdapterOfSetLogEntity.handle(_connection, s)
  }

  override suspend fun deleteSet(id: Long): Unit = performSuspending(__db, false, true) {
    _connection -> execute(_connection, "DELETE FROM set_log WHERE id = ?", id)
  }

  /**
   * Includes done sets of the active session; GymRepo.history filters them out itself, while
   * completeSet keeps them.
   */
  override suspend fun history(exerciseId: String): List<HistoryRow> = performSuspending(__db, true, false) {
    // The aliases keep the session id and start apart from set_log's own columns, because s.*
    // already has an id that readSetLog reads by name. Ordering by start and then set index lets
    // grouping keep each workout's sets in order.
    _connection -> query(_connection,
        "SELECT s.*, ses.id AS _sessionId, ses.startedAt AS _startedAt FROM set_log s " +
        "JOIN session_exercise se ON se.id = s.sessionExerciseId JOIN session ses ON ses.id = se.sessionId " +
        "WHERE se.exerciseId = ? AND s.done = 1 ORDER BY ses.startedAt, s.setIndex", exerciseId) { _stmt ->
      HistoryRow(readSetLog(_stmt), _stmt.long("_sessionId"), _stmt.long("_startedAt"))
    }
  }

  /**
   * Reads only row id 1.
   */
  private fun queryProfile(_connection: SQLiteConnection): ProfileEntity? =
      query(_connection, "SELECT * FROM profile WHERE id = 1") { _stmt ->
    ProfileEntity(_stmt.long("id"), _stmt.text("settingsJson"), _stmt.int("onboarded") != 0,
        _stmt.long("planSeed"), _stmt.int("nextDay"), _stmt.int("xp"), _stmt.long("createdAt"))
  }.firstOrNull()

  /**
   * Fills in a session's exercises by position, each with its sets by setIndex, using one query
   * per exercise on the same connection.
   */
  private fun full(_connection: SQLiteConnection, s: SessionEntity) =
      SessionFull(s, exercisesOf(_connection, s.id).map { SessionExerciseWithSets(it, setsOf(_connection, it.id)) })

  /**
   * Ordered by position, which GymRepo.moveExercise uses to find the neighbour.
   */
  private fun exercisesOf(_connection: SQLiteConnection, sessionId: Long) = query(_connection,
      "SELECT * FROM session_exercise WHERE sessionId = ? ORDER BY position", sessionId, read = ::readSessionExercise)

  private fun setsOf(_connection: SQLiteConnection, seId: Long) = query(_connection,
      "SELECT * FROM set_log WHERE sessionExerciseId = ? ORDER BY setIndex", seId, read = ::readSetLog)

  /**
   * Long arguments bind as integers and any other argument as its toString text, such as a status
   * or exercise id.
   */
  private fun <T> query(_connection: SQLiteConnection, sql: String, vararg args: Any, read: (SQLiteStatement) -> T): List<T> {
    val _stmt = _connection.prepare(sql)
    try {
      args.forEachIndexed { i, a -> if (a is Long) _stmt.bindLong(i + 1, a) else _stmt.bindText(i + 1, a.toString()) }
      val _result = mutableListOf<T>()
      while (_stmt.step()) _result.add(read(_stmt))
      return _result
    } finally {
      // The statement is closed here even when binding or reading a row throws.
      _stmt.close()
    }
  }

  /**
   * Used for deletes: it binds only Long arguments and steps once, since these statements return
   * no rows.
   */
  private fun execute(_connection: SQLiteConnection, sql: String, vararg args: Long) {
    val _stmt = _connection.prepare(sql)
    try {
      args.forEachIndexed { i, a -> _stmt.bindLong(i + 1, a) }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  private fun readSession(_stmt: SQLiteStatement) = SessionEntity(_stmt.long("id"), _stmt.intOrNull("planDayIndex"),
      _stmt.text("title"), _stmt.long("startedAt"), _stmt.longOrNull("endedAt"), _stmt.text("status"), _stmt.int("xpEarned"))

  private fun readSessionExercise(_stmt: SQLiteStatement) = SessionExerciseEntity(_stmt.long("id"),
      _stmt.long("sessionId"), _stmt.int("position"), _stmt.text("exerciseId"), _stmt.int("targetSets"),
      _stmt.int("repMin"), _stmt.int("repMax"), _stmt.int("rir"), _stmt.int("restSec"), _stmt.int("seconds"),
      _stmt.text("tracking"), _stmt.text("note"), _stmt.int("skipped") != 0)

  /**
   * Weight and pr are read by index after an isNull check, so a NULL column becomes null.
   */
  private fun readSetLog(_stmt: SQLiteStatement): SetLogEntity {
    val _idxWeight = getColumnIndexOrThrow(_stmt, "weight")
    val _idxPr = getColumnIndexOrThrow(_stmt, "pr")
    return SetLogEntity(_stmt.long("id"), _stmt.long("sessionExerciseId"), _stmt.int("setIndex"),
        if (_stmt.isNull(_idxWeight)) null else _stmt.getDouble(_idxWeight), _stmt.text("unit"),
        _stmt.intOrNull("reps"), _stmt.intOrNull("seconds"), _stmt.intOrNull("rir"), _stmt.int("done") != 0,
        _stmt.longOrNull("completedAt"), if (_stmt.isNull(_idxPr)) null else _stmt.getText(_idxPr))
  }

  /**
   * Positions follow the session insert and update column lists; absent nullable fields bind NULL.
   */
  private fun bindSession(statement: SQLiteStatement, entity: SessionEntity) {
    statement.bindLong(1, entity.id)
    entity.planDayIndex?.let { statement.bindLong(2, it.toLong()) } ?: statement.bindNull(2)
    statement.bindText(3, entity.title)
    statement.bindLong(4, entity.startedAt)
    entity.endedAt?.let { statement.bindLong(5, it) } ?: statement.bindNull(5)
    statement.bindText(6, entity.status)
    statement.bindLong(7, entity.xpEarned.toLong())
  }

  private fun bindSessionExercise(statement: SQLiteStatement, entity: SessionExerciseEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.sessionId)
    statement.bindLong(3, entity.position.toLong())
    statement.bindText(4, entity.exerciseId)
    statement.bindLong(5, entity.targetSets.toLong())
    statement.bindLong(6, entity.repMin.toLong())
    statement.bindLong(7, entity.repMax.toLong())
    statement.bindLong(8, entity.rir.toLong())
    statement.bindLong(9, entity.restSec.toLong())
    statement.bindLong(10, entity.seconds.toLong())
    statement.bindText(11, entity.tracking)
    statement.bindText(12, entity.note)
    statement.bindLong(13, if (entity.skipped) 1L else 0L)
  }

  /**
   * Positions 1–11 match set_log's column list; the update adapter then adds the id at 12.
   */
  private fun bindSetLog(statement: SQLiteStatement, entity: SetLogEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.sessionExerciseId)
    statement.bindLong(3, entity.setIndex.toLong())
    entity.weight?.let { statement.bindDouble(4, it) } ?: statement.bindNull(4)
    statement.bindText(5, entity.unit)
    entity.reps?.let { statement.bindLong(6, it.toLong()) } ?: statement.bindNull(6)
    entity.seconds?.let { statement.bindLong(7, it.toLong()) } ?: statement.bindNull(7)
    entity.rir?.let { statement.bindLong(8, it.toLong()) } ?: statement.bindNull(8)
    statement.bindLong(9, if (entity.done) 1L else 0L)
    entity.completedAt?.let { statement.bindLong(10, it) } ?: statement.bindNull(10)
    entity.pr?.let { statement.bindText(11, it) } ?: statement.bindNull(11)
  }

  private fun SQLiteStatement.long(column: String): Long = getLong(getColumnIndexOrThrow(this, column))
  /**
   * Integer columns are read as longs and narrowed with toInt.
   */
  private fun SQLiteStatement.int(column: String): Int = long(column).toInt()
  private fun SQLiteStatement.text(column: String): String = getText(getColumnIndexOrThrow(this, column))
  /**
   * A NULL column gives null instead of a number.
   */
  private fun SQLiteStatement.longOrNull(column: String): Long? =
      getColumnIndexOrThrow(this, column).let { if (isNull(it)) null else getLong(it) }
  private fun SQLiteStatement.intOrNull(column: String): Int? = longOrNull(column)?.toInt()

  public companion object {
    // No type converters are needed: every field binds as a Long, Double or String, with booleans
    // stored as 1 and 0.
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Implements the app's Room database over a SQLite connection. It creates six tables: a user
 * profile, a training plan made of days and their slots, and logged workouts made of sessions,
 * their exercises and per-set logs. On open it checks that each existing table matches the
 * expected columns, foreign keys and indices, and it hands out one lazily built DAO. Room obtains
 * the open delegate from createOpenDelegate; its createAllTables builds a fresh schema, onOpen
 * turns on foreign-key enforcement and starts invalidation tracking, and onValidateSchema rejects
 * the file at the first mismatched table. The same six table names are repeated in
 * createAllTables, dropAllTables, createInvalidationTracker and clearAllTables, so a table that is
 * added or renamed must be changed in all four lists together.
 */
package com.welneria.fitnessgym.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class GymDatabase_Impl : GymDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so the DAO is built on the first dao() call and that
   * same instance is returned afterwards, even when the first calls race on several threads.
   */
  private val _gymDao: Lazy<GymDao> = lazy {
    GymDao_Impl(this)
  }

  /**
   * Room calls this while opening the database file and uses the returned delegate for table
   * creation, open hooks and schema checks.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The schema version is 1, and the first string is the same value that createAllTables writes
    // into room_master_table, so the two literals must always change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "ba598170c8c935886ab8d96b58febdf5", "36da1dd32ccb8b55f97c4018065d765e") {
      // Room runs this for a brand-new file. IF NOT EXISTS makes each statement a no-op when the
      // table or index is already there, so a repeated run cannot fail on existing objects.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The id column has no AUTOINCREMENT, so every insert must supply the id itself. Flag-like
        // and time-like fields such as onboarded and createdAt are plain INTEGER columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `profile` (`id` INTEGER NOT NULL, `settingsJson` TEXT NOT NULL, `onboarded` INTEGER NOT NULL, `planSeed` INTEGER NOT NULL, `nextDay` INTEGER NOT NULL, `xp` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `plan_day` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dayIndex` INTEGER NOT NULL, `name` TEXT NOT NULL, `focus` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `plan_slot` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dayId` INTEGER NOT NULL, `position` INTEGER NOT NULL, `exerciseId` TEXT NOT NULL, `sets` INTEGER NOT NULL, `repMin` INTEGER NOT NULL, `repMax` INTEGER NOT NULL, `rir` INTEGER NOT NULL, `restSec` INTEGER NOT NULL, `seconds` INTEGER NOT NULL, `role` TEXT NOT NULL, `tracking` TEXT NOT NULL, FOREIGN KEY(`dayId`) REFERENCES `plan_day`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The index on dayId keeps lookups of a day's slots, and the cascade deletes driven by
        // plan_day, from scanning the whole plan_slot table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_plan_slot_dayId` ON `plan_slot` (`dayId`)")
        // The columns planDayIndex and endedAt are nullable, and planDayIndex has no foreign key,
        // so the database does not check it against plan_day.dayIndex.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `session` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `planDayIndex` INTEGER, `title` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `status` TEXT NOT NULL, `xpEarned` INTEGER NOT NULL)")
        // status and startedAt each get their own single-column index for filtering and ordering
        // sessions.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_session_status` ON `session` (`status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_session_startedAt` ON `session` (`startedAt`)")
        // The chain session, then session_exercise, then set_log cascades at each step, so
        // deleting one session also deletes its exercises and all of their set logs.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `session_exercise` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `position` INTEGER NOT NULL, `exerciseId` TEXT NOT NULL, `targetSets` INTEGER NOT NULL, `repMin` INTEGER NOT NULL, `repMax` INTEGER NOT NULL, `rir` INTEGER NOT NULL, `restSec` INTEGER NOT NULL, `seconds` INTEGER NOT NULL, `tracking` TEXT NOT NULL, `note` TEXT NOT NULL, `skipped` INTEGER NOT NULL, FOREIGN KEY(`sessionId`) REFERENCES `session`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_session_exercise_sessionId` ON `session_exercise` (`sessionId`)")
        // exerciseId is free text with an index but no foreign key, so any string is accepted
        // here.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_session_exercise_exerciseId` ON `session_exercise` (`exerciseId`)")
        // The columns weight, reps, seconds, rir, completedAt and pr may be NULL, while unit and
        // done are always required for each logged set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `set_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionExerciseId` INTEGER NOT NULL, `setIndex` INTEGER NOT NULL, `weight` REAL, `unit` TEXT NOT NULL, `reps` INTEGER, `seconds` INTEGER, `rir` INTEGER, `done` INTEGER NOT NULL, `completedAt` INTEGER, `pr` TEXT, FOREIGN KEY(`sessionExerciseId`) REFERENCES `session_exercise`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_set_log_sessionExerciseId` ON `set_log` (`sessionExerciseId`)")
        // Room keeps its own bookkeeping table for the schema identity, separate from the app
        // tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // A fixed id of 42 with INSERT OR REPLACE keeps exactly one row, which is overwritten
        // rather than duplicated whenever this runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ba598170c8c935886ab8d96b58febdf5')")
      }

      // Only the six app tables are dropped. room_master_table stays, and createAllTables then
      // rewrites its row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `profile`")
        connection.execSQL("DROP TABLE IF EXISTS `plan_day`")
        connection.execSQL("DROP TABLE IF EXISTS `plan_slot`")
        connection.execSQL("DROP TABLE IF EXISTS `session`")
        connection.execSQL("DROP TABLE IF EXISTS `session_exercise`")
        connection.execSQL("DROP TABLE IF EXISTS `set_log`")
      }

      // This runs on each open, after the schema has been created or migrated.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up change tracking on this connection so that observers of the six tables
        // registered in createInvalidationTracker are notified after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Drops any full-text-search sync triggers before migrations run. The shadow-table map in
        // createInvalidationTracker is empty, so no table here is registered as full-text.
        dropFtsSyncTriggers(connection)
      }

      // Nothing extra happens after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Nothing extra happens after a migration finishes.
      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // For each table in a fixed order (profile, plan_day, plan_slot, session, session_exercise,
      // set_log), this builds the expected TableInfo and compares it with the live table. It
      // returns failure at the first mismatch, so at most one bad table is reported per open, and
      // success only when all six match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, notNull, primary-key position, default value
        // and origin. Here id is column 1 of the primary key, and every other column uses 0 to
        // show it is not part of the key.
        _columnsProfile.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfile.put("settingsJson", TableInfo.Column("settingsJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfile.put("onboarded", TableInfo.Column("onboarded", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfile.put("planSeed", TableInfo.Column("planSeed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfile.put("nextDay", TableInfo.Column("nextDay", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfile.put("xp", TableInfo.Column("xp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProfile.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // profile expects no foreign keys and no indices. These empty sets still take part in the
        // comparison, so an extra index on the live table would count as a mismatch.
        val _foreignKeysProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProfile: TableInfo = TableInfo("profile", _columnsProfile, _foreignKeysProfile,
            _indicesProfile)
        // read inspects the live table on this connection and returns its actual columns, foreign
        // keys and indices.
        val _existingProfile: TableInfo = read(connection, "profile")
        // The failure message names the table and its entity class, then prints the expected and
        // found descriptions one after the other so the difference can be read off directly.
        if (!_infoProfile.equals(_existingProfile)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |profile(com.welneria.fitnessgym.data.db.ProfileEntity).
              | Expected:
              |${_infoProfile}
              | Found:
              |${_existingProfile}
              """.trimMargin())
        }
        val _columnsPlanDay: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlanDay.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanDay.put("dayIndex", TableInfo.Column("dayIndex", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanDay.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanDay.put("focus", TableInfo.Column("focus", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlanDay: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlanDay: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlanDay: TableInfo = TableInfo("plan_day", _columnsPlanDay, _foreignKeysPlanDay,
            _indicesPlanDay)
        // The same comparison applies to plan_day, which also expects no foreign keys or indices.
        val _existingPlanDay: TableInfo = read(connection, "plan_day")
        if (!_infoPlanDay.equals(_existingPlanDay)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |plan_day(com.welneria.fitnessgym.data.db.PlanDayEntity).
              | Expected:
              |${_infoPlanDay}
              | Found:
              |${_existingPlanDay}
              """.trimMargin())
        }
        val _columnsPlanSlot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlanSlot.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanSlot.put("dayId", TableInfo.Column("dayId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanSlot.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanSlot.put("exerciseId", TableInfo.Column("exerciseId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanSlot.put("sets", TableInfo.Column("sets", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanSlot.put("repMin", TableInfo.Column("repMin", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanSlot.put("repMax", TableInfo.Column("repMax", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanSlot.put("rir", TableInfo.Column("rir", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanSlot.put("restSec", TableInfo.Column("restSec", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanSlot.put("seconds", TableInfo.Column("seconds", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanSlot.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanSlot.put("tracking", TableInfo.Column("tracking", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlanSlot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The ForeignKey arguments are the referenced table, the on-delete action, the on-update
        // action, the local columns and the referenced columns. They must match the clause ON
        // DELETE CASCADE, ON UPDATE NO ACTION in createAllTables.
        _foreignKeysPlanSlot.add(TableInfo.ForeignKey("plan_day", "CASCADE", "NO ACTION",
            listOf("dayId"), listOf("id")))
        val _indicesPlanSlot: MutableSet<TableInfo.Index> = mutableSetOf()
        // The Index arguments are the name, whether it is unique (false here), the columns and
        // their sort orders. The name must equal the one used in CREATE INDEX.
        _indicesPlanSlot.add(TableInfo.Index("index_plan_slot_dayId", false, listOf("dayId"),
            listOf("ASC")))
        val _infoPlanSlot: TableInfo = TableInfo("plan_slot", _columnsPlanSlot,
            _foreignKeysPlanSlot, _indicesPlanSlot)
        val _existingPlanSlot: TableInfo = read(connection, "plan_slot")
        if (!_infoPlanSlot.equals(_existingPlanSlot)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |plan_slot(com.welneria.fitnessgym.data.db.PlanSlotEntity).
              | Expected:
              |${_infoPlanSlot}
              | Found:
              |${_existingPlanSlot}
              """.trimMargin())
        }
        val _columnsSession: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSession.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here because planDayIndex was created without NOT NULL. A change on
        // only one side would make validation fail.
        _columnsSession.put("planDayIndex", TableInfo.Column("planDayIndex", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // endedAt is the other nullable session column, and it matches the bare INTEGER
        // declaration in createAllTables.
        _columnsSession.put("endedAt", TableInfo.Column("endedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("xpEarned", TableInfo.Column("xpEarned", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSession: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSession: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both session indices are non-unique and ascending, matching the two CREATE INDEX
        // statements for this table.
        _indicesSession.add(TableInfo.Index("index_session_status", false, listOf("status"),
            listOf("ASC")))
        _indicesSession.add(TableInfo.Index("index_session_startedAt", false, listOf("startedAt"),
            listOf("ASC")))
        val _infoSession: TableInfo = TableInfo("session", _columnsSession, _foreignKeysSession,
            _indicesSession)
        val _existingSession: TableInfo = read(connection, "session")
        if (!_infoSession.equals(_existingSession)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |session(com.welneria.fitnessgym.data.db.SessionEntity).
              | Expected:
              |${_infoSession}
              | Found:
              |${_existingSession}
              """.trimMargin())
        }
        val _columnsSessionExercise: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSessionExercise.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionExercise.put("sessionId", TableInfo.Column("sessionId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionExercise.put("position", TableInfo.Column("position", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionExercise.put("exerciseId", TableInfo.Column("exerciseId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionExercise.put("targetSets", TableInfo.Column("targetSets", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionExercise.put("repMin", TableInfo.Column("repMin", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionExercise.put("repMax", TableInfo.Column("repMax", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionExercise.put("rir", TableInfo.Column("rir", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionExercise.put("restSec", TableInfo.Column("restSec", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionExercise.put("seconds", TableInfo.Column("seconds", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionExercise.put("tracking", TableInfo.Column("tracking", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionExercise.put("note", TableInfo.Column("note", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionExercise.put("skipped", TableInfo.Column("skipped", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessionExercise: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // This mirrors the cascade from session to session_exercise, and it is what makes a
        // session delete remove its exercises.
        _foreignKeysSessionExercise.add(TableInfo.ForeignKey("session", "CASCADE", "NO ACTION",
            listOf("sessionId"), listOf("id")))
        val _indicesSessionExercise: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSessionExercise.add(TableInfo.Index("index_session_exercise_sessionId", false,
            listOf("sessionId"), listOf("ASC")))
        // The exerciseId index is checked even though the column has no foreign key, so dropping
        // that index would fail validation.
        _indicesSessionExercise.add(TableInfo.Index("index_session_exercise_exerciseId", false,
            listOf("exerciseId"), listOf("ASC")))
        val _infoSessionExercise: TableInfo = TableInfo("session_exercise",
            _columnsSessionExercise, _foreignKeysSessionExercise, _indicesSessionExercise)
        val _existingSessionExercise: TableInfo = read(connection, "session_exercise")
        if (!_infoSessionExercise.equals(_existingSessionExercise)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |session_exercise(com.welneria.fitnessgym.data.db.SessionExerciseEntity).
              | Expected:
              |${_infoSessionExercise}
              | Found:
              |${_existingSessionExercise}
              """.trimMargin())
        }
        val _columnsSetLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSetLog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSetLog.put("sessionExerciseId", TableInfo.Column("sessionExerciseId", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetLog.put("setIndex", TableInfo.Column("setIndex", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // weight is the only REAL column in the schema, and it may be NULL.
        _columnsSetLog.put("weight", TableInfo.Column("weight", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSetLog.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSetLog.put("reps", TableInfo.Column("reps", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSetLog.put("seconds", TableInfo.Column("seconds", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSetLog.put("rir", TableInfo.Column("rir", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSetLog.put("done", TableInfo.Column("done", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSetLog.put("completedAt", TableInfo.Column("completedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSetLog.put("pr", TableInfo.Column("pr", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSetLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // This is the last link of the cascade chain: removing a session_exercise row removes its
        // set_log rows.
        _foreignKeysSetLog.add(TableInfo.ForeignKey("session_exercise", "CASCADE", "NO ACTION",
            listOf("sessionExerciseId"), listOf("id")))
        val _indicesSetLog: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSetLog.add(TableInfo.Index("index_set_log_sessionExerciseId", false,
            listOf("sessionExerciseId"), listOf("ASC")))
        val _infoSetLog: TableInfo = TableInfo("set_log", _columnsSetLog, _foreignKeysSetLog,
            _indicesSetLog)
        val _existingSetLog: TableInfo = read(connection, "set_log")
        if (!_infoSetLog.equals(_existingSetLog)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |set_log(com.welneria.fitnessgym.data.db.SetLogEntity).
              | Expected:
              |${_infoSetLog}
              | Found:
              |${_existingSetLog}
              """.trimMargin())
        }
        // Reached only when all six tables matched. No message is attached on success.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because no table here has full-text shadow tables and no views are
   * declared. Only the six listed tables are watched for changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "profile", "plan_day",
        "plan_slot", "session", "session_exercise", "set_log")
  }

  /**
   * The true argument marks that these tables use foreign keys, and the same six names as in
   * dropAllTables are cleared of rows without dropping the tables.
   */
  public override fun clearAllTables() {
    super.performClear(true, "profile", "plan_day", "plan_slot", "session", "session_exercise",
        "set_log")
  }

  /**
   * Maps GymDao to the converter classes that GymDao_Impl reports it needs, so Room can check that
   * those converters were supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(GymDao::class, GymDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the returned set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * This always returns an empty list, so no schema version change is handled by this class.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()

    return _autoMigrations
  }

  /**
   * Every call returns the single DAO held by the lazy field, which is bound to this database
   * instance.
   */
  public override fun dao(): GymDao = _gymDao.value
}

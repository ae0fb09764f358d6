/*
 * What the JS side of the app leaves on a phone: databases/carryMain.sqlite built from the
 * shipped schema, with the given rows. The app's DatabaseManager opens it afresh, as a new process
 * would.
 */
package com.dorvovik.carry

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CarryMainDb {
  fun build(context: Context, vararg rows: Pair<String, Map<String, Any?>>) {
    val file = context.getDatabasePath("carryMain.sqlite").apply { parentFile!!.mkdirs() }
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
      File("src/main/sql/carryMain.sql").readText().split(';').filter { it.isNotBlank() }.forEach(db::execSQL)
      for ((table, values) in rows) db.insertOrThrow(table, null, ContentValues().apply {
        values.forEach { (key, value) ->
          when (value) {
            null -> putNull(key)
            is String -> put(key, value)
            is Int -> put(key, value)
            is Long -> put(key, value)
            is Boolean -> put(key, if (value) 1 else 0)
            else -> error("not a column value: $value")
          }
        }
      })
    }
    DatabaseManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
  }

  /** A change JS makes to the database while the app runs. */
  fun exec(context: Context, sql: String) =
    SQLiteDatabase.openDatabase(context.getDatabasePath("carryMain.sqlite").path, null, SQLiteDatabase.OPEN_READWRITE).use { it.execSQL(sql) }

  fun query(context: Context, sql: String): List<List<String?>> =
    SQLiteDatabase.openDatabase(context.getDatabasePath("carryMain.sqlite").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
      db.rawQuery(sql, null).use { c -> generateSequence { if (c.moveToNext()) (0 until c.columnCount).map(c::getString) else null }.toList() }
    }

  fun day(offsetDays: Int): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + offsetDays * 86_400_000L))
}

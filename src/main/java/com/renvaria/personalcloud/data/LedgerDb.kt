/*
 * Keeps a SQLite ledger of backed-up entries with one row per key. isUploaded compares a
 * candidate's size and mtime against the stored row, and markUploaded writes or overwrites that
 * row.
 */
package com.renvaria.personalcloud.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 去重账本(SQLite):记录已备份条目。
 */
class LedgerDb(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE files (
                key TEXT PRIMARY KEY,
                size INTEGER NOT NULL,
                mtime INTEGER NOT NULL,
                uploaded_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** 是否已上传:同 key + 同大小 + 同修改时间 视为已备份 */
    fun isUploaded(key: String, size: Long, mtime: Long): Boolean {
        readableDatabase.query(
            "files", arrayOf("size", "mtime"),
            "key = ?", arrayOf(key), null, null, null,
        ).use { c ->
            if (!c.moveToFirst()) return false
            // A row whose size or mtime differs counts as not uploaded, so a changed item under
            // the same key is sent again; a missing row also returns false.
            return c.getLong(0) == size && c.getLong(1) == mtime
        }
    }

    fun markUploaded(key: String, size: Long, mtime: Long) {
        // CONFLICT_REPLACE on the primary key overwrites any earlier row for the key, refreshing
        // size, mtime and uploaded_at.
        writableDatabase.insertWithOnConflict(
            "files", null,
            ContentValues().apply {
                put("key", key)
                put("size", size)
                put("mtime", mtime)
                put("uploaded_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun count(): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM files", null).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }

    companion object {
        private const val DB_NAME = "backup_ledger.db"
    }
}

// Stand-in for the data-storage plugin's helper (its real plugin needs SQLCipher's native code): a
// name/value table on Android's own SQLite. Encryption is not offered here; the app opens it with
// "no-encryption".
package com.ixletro.plugin.capacitor.capacitordatastoragesqlite.cdssUtils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class Data {
    var id: Long? = null
    var name: String? = null
    var value: String? = null
}

class StorageDatabaseHelper(
    context: Context,
    dbName: String,
    private val tableName: String,
    encrypted: Boolean,
    mode: String,
    version: Int
) : SQLiteOpenHelper(context, dbName, null, version) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS $tableName (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun open() {
        writableDatabase
    }

    /** The row of that name, or a Data whose fields are null when there is none. */
    fun get(name: String): Data {
        val data = Data()
        writableDatabase.query(tableName, arrayOf("id", "name", "value"), "name = ?", arrayOf(name), null, null, null)
            .use { cursor ->
                if (cursor.moveToFirst()) {
                    data.id = cursor.getLong(0)
                    data.name = cursor.getString(1)
                    data.value = cursor.getString(2)
                }
            }
        return data
    }

    fun set(data: Data) {
        val values = ContentValues()
        values.put("name", data.name)
        values.put("value", data.value)
        writableDatabase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun remove(name: String) {
        writableDatabase.delete(tableName, "name = ?", arrayOf(name))
    }
}

/*
 * Holds one process-wide StorageDatabaseHelper for the table named below. init must run before any
 * DatabaseService call, because those calls dereference getInstance with !! and fail while it is
 * still null.
 */
package com.evrato.mobile.data

import android.content.Context

import com.ixletro.plugin.capacitor.capacitordatastoragesqlite.cdssUtils.StorageDatabaseHelper

/**
 * @TODO This whole class could do with some error management
 */
object OCBDatabase {
    const val DB_NAME = "ocbSQLite.db"
    const val TABLE_NAME = "ocbdefault"


    private var db: StorageDatabaseHelper? = null

    fun init(context: Context) {
        // Later init calls reuse the existing helper but open it again each time.
        if (db === null) {
            db = StorageDatabaseHelper(
                context,
                DB_NAME,
                TABLE_NAME,
                false,
                "no-encryption",
                1
            )
        }

        db?.open()
    }

    fun getInstance(): StorageDatabaseHelper? {
        return db
    }

    fun destroy() {
        db?.close()
    }
}

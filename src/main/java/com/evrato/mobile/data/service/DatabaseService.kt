/*
 * Wraps the shared helper in key-value operations and stores each value as Gson JSON text under a
 * name key. Every method is synchronized on this object, but the lock covers one call only, so a
 * caller that reads and then writes holds no lock across both steps.
 */
package com.evrato.mobile.data.service

import com.google.gson.Gson
import com.ixletro.plugin.capacitor.capacitordatastoragesqlite.cdssUtils.Data
import com.evrato.mobile.data.DefaultEntity
import com.evrato.mobile.data.OCBDatabase

object DatabaseService {
    @Synchronized
    fun open() {
        OCBDatabase.getInstance()!!.open()
    }

    @Synchronized
    fun close() {
        OCBDatabase.getInstance()!!.close()
    }

    @Synchronized
    fun get(name: String): DefaultEntity? {
        val result = OCBDatabase.getInstance()!!.get(name)

        // A row with neither a name nor a value counts as missing, so callers get null.
        if (result.name == null && result.value == null) return null

        return DefaultEntity(result.id, result.name, result.value)
    }

    @Synchronized
    @Throws
    fun update(name: String, value: Any) {
        val exists = OCBDatabase.getInstance()!!.get(name)
        if (exists === null) throw Exception("[OCBDatabaseService] update: Couldn't find entry for $name")

        // Any object is stored as its JSON text; readers parse it back with their own
        // fromJSONString or with Gson.
        val data = Gson().toJson(value)
        OCBDatabase.getInstance()!!.set(
            Data().apply {
                this.name = name
                this.value = data
            }
        )
    }

    @Synchronized
    @Throws
    fun create(name: String, value: Any) {
        // Unlike update, this writes without first looking up the name.
        val data = Gson().toJson(value)

        OCBDatabase.getInstance()!!.set(
            Data().apply {
                this.name = name
                this.value = data
            }
        )
    }

    @Synchronized
    fun delete(name: String) {
        OCBDatabase.getInstance()!!.remove(name)
    }
}

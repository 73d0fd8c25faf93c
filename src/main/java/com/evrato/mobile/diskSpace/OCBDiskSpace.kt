/*
 * Reports to the web layer how much storage this app uses, and how many bytes the default storage
 * volume has free and in total. load fetches the StorageStatsManager once, and getDiskInfo reads
 * all three byte counts from it and resolves them in one object.
 */
package com.evrato.mobile.diskSpace

import android.app.usage.StorageStatsManager
import android.os.storage.StorageManager
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "OCBDiskSpace")
class OCBDiskSpace: Plugin() {
    /**
     * Assigned in load, so getDiskInfo and both helpers need load to have run before them.
     */
    private lateinit var storageStatsManager: StorageStatsManager

    override fun load() {
        // The !! throws if the system service cannot be obtained.
        storageStatsManager = ContextCompat.getSystemService(context, StorageStatsManager::class.java)!!
    }

    @PluginMethod
    fun getDiskInfo(call: PluginCall) {
        val storageStats = storageStatsManager.queryStatsForPackage(
            StorageManager.UUID_DEFAULT,
            context.packageName,
            android.os.Process.myUserHandle()
        )
        // Adds code bytes and data bytes for this package on the default volume, e.g. 40 MB plus
        // 110 MB gives 150 MB.
        val appSize = storageStats.appBytes + storageStats.dataBytes
        val diskFree = getDiskFree()
        val diskTotal = getDiskTotal()

        val returnObject = JSObject()
        returnObject.put("appSize", appSize)
        returnObject.put("diskFree", diskFree)
        returnObject.put("diskTotal", diskTotal)

        call.resolve(returnObject)
    }

    private fun getDiskFree(): Long {
        return storageStatsManager.getFreeBytes(StorageManager.UUID_DEFAULT)
    }

    private fun getDiskTotal(): Long {
        return storageStatsManager.getTotalBytes(StorageManager.UUID_DEFAULT)
    }
}

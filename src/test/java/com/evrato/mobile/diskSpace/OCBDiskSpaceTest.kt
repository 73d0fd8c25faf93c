/*
 * Checks the OCBDiskSpace getDiskInfo reply against a file written under the app and against the
 * volume that holds the app's data directory.
 */
package com.evrato.mobile.diskSpace

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.web.Page
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OCBDiskSpaceTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun reportsAppSizeAndTheDefaultVolume() {
        Page(folder.root).use { page ->
            fun diskInfo() = page.repliesTo(page.call("OCBDiskSpace", "getDiskInfo")).single().getJSONObject("data")
            val before = diskInfo()
            File(page.app.filesDir, "lecture.bin").writeBytes(ByteArray(100_000))
            val after = diskInfo()
            // This is only a lower bound, since other app files may grow between the two calls.
            assertTrue(after.getLong("appSize") - before.getLong("appSize") >= 100_000)
            val volume = File(page.app.applicationInfo.dataDir)
            assertEquals(volume.totalSpace, after.getLong("diskTotal"))
            // Free space shifts as files are written, so it is only checked to lie between 1 and
            // the total.
            assertTrue(after.getLong("diskFree") in 1..volume.totalSpace)
        }
    }
}

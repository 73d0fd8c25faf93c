/*
 * Starts the activity through Page and checks that the bridge can find each of the four plugins by
 * its registered name.
 */
package com.evrato.mobile

import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.web.Page

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun startsWithTheFourPluginsRegistered() {
        Page(folder.root).use { page ->
            val bridge = page.controller.get().bridge
            listOf("OCBDownload", "OCBFileDownloadManager", "OCBVideoPlayer", "OCBDiskSpace").forEach {
                // The plugin name doubles as the failure message, so a failing run names the
                // missing plugin.
                assertNotNull(it, bridge.getPlugin(it))
            }
        }
    }
}

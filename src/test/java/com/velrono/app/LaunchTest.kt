/*
 * Checks the url loaded at launch: the start page by default, an allowed deep link with its query
 * kept, and the start page again for a link from another origin.
 */
package com.velrono.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun startPageOrAllowedDeepLinkLoads() {
        assertEquals(START, launch().loadedUrl())
        assertEquals("$START?txn=7", launch("$START?txn=7").loadedUrl())
        assertEquals(START, launch("https://evil.example/app?txn=7").loadedUrl())
    }
}

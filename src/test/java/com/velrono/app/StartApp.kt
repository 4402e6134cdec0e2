/*
 * Launches the app once, from a deep link when the url property is set and not blank, or from the
 * launcher otherwise. It then prints the loaded url and whether the offline and lock covers are
 * visible.
 */
package com.velrono.app

import androidx.core.view.isVisible
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric, its host here: MainActivity launched as Android launches it
 * (a launcher intent, or a VIEW intent for -Durl=...), then what it shows.
 * Run: mvn -q test -Dtest=StartApp [-Durl=https://keyward.example/app?txn=7]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launch(System.getProperty("url")?.takeIf { it.isNotBlank() })
        println("loaded: ${activity.loadedUrl()}")
        println("offline cover: ${if (activity.offlineView.isVisible) "shown" else "hidden"}")
        println("lock cover: ${if (activity.lockCover().isVisible) "shown" else "hidden"}")
    }
}

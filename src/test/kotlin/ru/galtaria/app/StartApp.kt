/*
 * Launches MainActivity from the launcher intent while a local SiteServer runs, and prints the
 * labels of the buttons visible on the start screen. Nothing is asserted; the output is only for
 * inspection.
 */
package ru.galtaria.app

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on the host (README: start command): Robolectric starts OnPlayApp and then
 * MainActivity from the launcher intent, with the site stand-in running, and this prints the
 * buttons that the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() = startSite().use {
        val activity = launch(launcherIntent())
        println("Screen: " + visibleButtons(activity.window.decorView).joinToString(" | "))
    }

    /**
     * isShown is false when the view or any ancestor is not visible, so a hidden group is skipped
     * together with all its children.
     */
    private fun visibleButtons(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is Button -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleButtons(view.getChildAt(it)) }
        else -> emptyList()
    }
}

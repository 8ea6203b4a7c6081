package com.example.mazina_neurolink

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not a test: its name keeps it out of `mvn test`): starts the
 * server stand-in, runs the app as the launcher would, prints the screen's texts and saves a
 * picture of the window to target/start/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = AppDriver()
        try {
            val activity = app.launch()
            app.waitFor("app_start at the log server") { "app_start" in app.server.loggedEvents() }
            println("== screen texts ==")
            app.texts().forEach { println(it) }
            val png = File("target/start/screen.png")
            app.screenshot(activity.window.decorView, png)
            println("== log server received: ${app.server.loggedEvents()}")
            println("== picture: ${png.absolutePath}")
        } finally {
            app.stop()
        }
    }
}

/*
 * Checks that Robolectric builds App from the manifest and exposes that same instance as App.ctx.
 * It then checks that App's crash handler appends one timestamped entry per uncaught exception to
 * crash.log. The handler must also still hand each exception to the handler it replaced.
 */
package com.taltenix.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startsFromManifestAndAppendsEachCrash() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        assertSame(app, App.ctx)
        val passedOn = mutableListOf<String?>()
        // Set before onCreate, so the final assertion requires App's handler to forward each
        // exception to this recorder.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e.message }
        app.onCreate()

        for (name in listOf("first crash", "second crash")) {
            val t = Thread { throw IllegalStateException(name) }
            t.start()
            // Joining each thread before starting the next keeps the crashes in order, so the log
            // and the recorder can be compared by position.
            t.join()
        }

        val log = File(app.filesDir, "crash.log").readText()
        // Each entry opens with a line of the form === yyyy-MM-dd HH:mm:ss ===; two such lines
        // show that the second crash was appended and did not overwrite the first.
        val heads = Regex("""(?m)^=== \d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2} ===$""").findAll(log).toList()
        assertEquals(2, heads.size)
        val first = log.indexOf("IllegalStateException: first crash")
        val second = log.indexOf("IllegalStateException: second crash")
        // Each trace must follow its own header, and the first must come before the second header.
        assertTrue(heads[0].range.first < first && first < heads[1].range.first)
        assertTrue(heads[1].range.first < second)
        assertEquals(listOf("first crash", "second crash"), passedOn)
    }
}

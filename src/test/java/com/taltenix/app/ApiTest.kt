/*
 * Runs Api calls against a Python stub server that is started fresh for each test. Its address is
 * read from the process output before any call is made. Each test then checks a success path and
 * the error text that a failing call raises.
 */
package com.taltenix.app

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {

    private lateinit var server: Process
    private lateinit var url: String

    @Before
    fun startServer() {
        server = ProcessBuilder("python3", "stubs/server.py", "0").start()
        // Blocks until the stub prints its first stdout line, which is trimmed and taken as the
        // port, so no test runs before the server has announced where it listens.
        url = "http://localhost:" + server.inputStream.bufferedReader().readLine().trim()
    }

    @After
    fun stopServer() {
        server.destroy()
    }

    /**
     * Returns null when the block completes and the exception's message when it throws a
     * RuntimeException; any other throwable still fails the test.
     */
    private fun failure(block: () -> Unit): String? =
        try { block(); null } catch (e: RuntimeException) { e.message }

    @Test
    fun registerGivesTokenOnceAName() {
        val (id, token) = Api.register(url, "phone")
        assertTrue(id.isNotEmpty() && token.isNotEmpty())
        // A second registration under the same name must fail with exactly this message.
        assertEquals("设备名已被占用, 请更换设备名", failure { Api.register(url, "phone") })
    }

    @Test
    fun sendLocationNeedsAKnownToken() {
        val token = Api.register(url, "car").second
        assertTrue(Api.sendLocation(url, token, 31.2, 121.5, null, 3.5, null, 8.0, 1700000000000))
        val message = failure { Api.sendLocation(url, "nope", 1.0, 2.0, null, null, null, null, 0) }
        // Passing the message as the assertion text shows the actual error if it lacks the 401
        // prefix.
        assertTrue(message, message!!.startsWith("HTTP 401"))
    }

    @Test
    fun checkVersionReadsServersFile() {
        val expected = JSONObject(File("stubs/version.json").readText())
        assertEquals(expected.toString(), Api.checkVersion(url).toString())
    }
}

package com.bravitix.client.lua54

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.Executors

/** The smoke program's checks and the sandbox, through Lua54Engine and Lua54MudletShim. */
class Lua54MudletShimTest {

    /** The smoke program ends the process on a failed check, so it runs in its own JVM. */
    @Test
    fun `the smoke program passes all 27 steps and the 4 variable checks`() {
        // The same Java and class path as the test run, so the smoke program sees the same
        // classes.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.bravitix.client.lua54.Lua54SmokeTestKt")
            .redirectErrorStream(true).start()
        // All output is read before waitFor, so a full pipe cannot stall the child.
        val out = p.inputStream.bufferedReader().readText()
        assertEquals(0, p.waitFor(), out)
        assertTrue("=== ALL 27 + 4 vars PASSED ===" in out, out)
    }

    @Test
    fun `the sandbox keeps files, processes and binary chunks out of reach`() {
        val executor = Executors.newSingleThreadScheduledExecutor()
        Lua54Engine().use { e ->
            // The adapter's order: sandbox first, then the shim.
            assertNull(e.applySandbox())
            // The shim installed after the sandbox must not bring back what the sandbox removed.
            Lua54MudletShim(e, {}, {}, emptyMap(), executor = executor).use { assertNull(it.install()) }
            for (name in listOf("os.execute", "io", "package.loaded.io", "dofile", "loadfile", "package.loadlib",
                    "debug.getregistry", "debug.getupvalue"))
                assertEquals("nil", e.eval("type($name)"), name)
            assertEquals("false", e.eval("(pcall(require, 'io'))"))
            assertEquals("nil", e.eval("type(require('debug').getupvalue)"))
            // A binary chunk is refused whatever mode load is given, the default included.
            for (mode in listOf("nil", "'b'", "'bt'"))
                assertEquals("nil", e.eval("(load(string.dump(function() end), 'x', $mode))"), mode)
            // Text chunks still load, and see the globals.
            assertEquals("2", e.eval("(function() load('y = 2')() return y end)()"))
            assertEquals("function", e.eval("type(debug.traceback)"))
        }
        executor.shutdownNow()
    }
}

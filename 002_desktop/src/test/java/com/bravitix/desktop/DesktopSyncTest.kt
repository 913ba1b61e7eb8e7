/*
 * Tests WebSync token rotation, DesktopUpdater checking, downloading and staging,
 * FileKeyValueStore floats passed through SyncEnvelope, and the profile-sync and update dialogs.
 * The tests run against a SyncServer and, where needed, a GameServer, each bound to port 0. serve
 * starts a SyncServer with the single account alice/pw and the given update fields, then installs
 * fresh in-memory prefs that point the sync and version URLs at it. Each test stops its servers at
 * its end.
 */
package com.bravitix.desktop

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.bravitix.client.FeatureStore
import com.bravitix.client.GameFeature
import com.bravitix.client.InMemoryKeyValueStore
import com.bravitix.client.Main
import com.bravitix.client.Prefs
import com.bravitix.client.ProfileSync
import com.bravitix.client.SessionManager
import com.bravitix.client.SyncEnvelope
import com.bravitix.stubs.GameServer
import com.bravitix.stubs.SyncServer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** WebSync, DesktopUpdater, FileKeyValueStore and the sync / update dialogs against the stand-ins on free local ports. */
@OptIn(ExperimentalTestApi::class)
class DesktopSyncTest : AppUiTest() {
    @TempDir lateinit var tmp: File

    /**
     * Prefs is replaced on every call, so each new server also drops tokens and prefs set earlier
     * in the same test.
     */
    private fun serve(update: Map<String, String>) = SyncServer(mapOf("alice" to "pw"), update).start(0).also {
        Prefs.install(InMemoryKeyValueStore())
        // The URLs are built from the port the server actually bound, since port 0 picks a free
        // one.
        Prefs.get().putString(ProfileSync.BASE_URL_KEY, "http://127.0.0.1:${it.address.port}")
        Prefs.get().putString(DesktopUpdater.VERSION_URL_KEY, "http://127.0.0.1:${it.address.port}/version.json")
    }

    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performClick()

    @Test
    fun rotateOnLaunchReplacesTokenAndClearsDeadOne() {
        val s = serve(emptyMap())
        // Login supplies the starting token, which is stored directly rather than through the
        // dialog.
        val old = ProfileSync.login("alice", "pw", WebSync.deviceName(), "desktop", WebSync.clientVersion()).json!!.getString("token")
        WebSync.setToken(old)
        WebSync.rotateOnLaunch()
        val fresh = WebSync.token()!!
        assertNotEquals(old, fresh); assertTrue(ProfileSync.list(fresh).ok)
        ProfileSync.logout(fresh)
        // After logout the server answers as logged out, so rotation clears the token instead of
        // keeping it.
        WebSync.rotateOnLaunch()
        assertFalse(WebSync.isLoggedIn())
        s.stop(0)
    }

    @Test
    fun storedFloatSurvivesTheEnvelope() {
        val f = File(tmp, "prefs.json")
        // flush writes the file, so the second store opened on the same file reads the value back.
        FileKeyValueStore(f).apply { putFloat("font_size_terminal", 13.5f); flush() }
        val device = setOf(SyncEnvelope.Category.DEVICE)
        // Only the DEVICE category is built and applied, and the value must come back through
        // getFloat as 13.5.
        val blob = SyncEnvelope.build(FileKeyValueStore(f).all(), device, "desktop", "1", "now")
        val dst = InMemoryKeyValueStore().also { SyncEnvelope.apply(SyncEnvelope.parse(blob)!!, device, it) }
        assertEquals(13.5f, dst.getFloat("font_size_terminal", 0f))
    }

    @Test
    fun checkAndDownload() {
        File(tmp, "app").mkdirs(); File(tmp, "app/x.txt").writeText("x")
        // A build one above VERSION_CODE counts as newer, and zip-dir names the folder holding
        // x.txt.
        val s = serve(mapOf("build" to "${DesktopBuildInfo.VERSION_CODE + 1}", "version" to "9", "zip-dir" to File(tmp, "app").path))
        val info = DesktopUpdater.check().getOrThrow()
        assertTrue(info.isNewer)
        var last = -1
        // The last value the progress callback receives must be 100.
        val z = DesktopUpdater.download(info, File(tmp, "u.zip")) { last = it }.getOrThrow()
        assertEquals(100, last); assertTrue(z.length() > 0)
        s.stop(0)
        // With build 1 the check reports nothing newer.
        val s2 = serve(mapOf("build" to "1"))
        assertFalse(DesktopUpdater.check().getOrThrow().isNewer)
        s2.stop(0)
        // With no update fields at all, the check fails instead of returning info.
        val s3 = serve(emptyMap())
        assertTrue(DesktopUpdater.check().isFailure)
        s3.stop(0)
    }

    @Test
    fun stageRemovesStageOnUnsafePath() {
        val zip = File(tmp, "bad.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("ok.txt")); z.write(1); z.closeEntry()
            // This entry climbs out of the target with ../, so stage refuses the zip; the test
            // checks the message and that no update-stage folder is left behind.
            z.putNextEntry(ZipEntry("../evil.txt")); z.write(1); z.closeEntry()
        }
        val msg = DesktopUpdater.stage(zip, tmp)
        assertTrue(msg!!.startsWith("unsafe path"))
        assertFalse(File(tmp, "update-stage").exists())
    }

    @Test
    fun syncDialogPushesAndPullsIntoTheLiveSession() = runComposeUiTest {
        val s = serve(emptyMap())
        val game = GameServer(0).start()
        // This class is not a GameServerTest, so the main handler is installed here for the game
        // session.
        Main.install(SwingMainHandler())
        val plugin = File(tmp, "plugins/a.tt").apply { parentFile.mkdirs(); writeText("#alias {tt} {say one}") }
        SessionManager.defaultPluginDir = plugin.parentFile
        setContent { App() }
        connect("Goku", game.port)
        val session = SessionManager.activeSession!!
        // Session prefs are keyed by this name_host_port suffix, which the gag and tools prefs
        // below use too.
        val suffix = "Goku_127.0.0.1_${game.port}"
        Prefs.get().putBoolean("gag_prompt_$suffix", false)
        Prefs.get().putString("tools_$suffix", """{"aliases":[{"alias":"sc","commands":"say s"}]}""")
        // Saved after the window took its copy: only the pull brings the bars to it.
        FeatureStore.save("Goku", "127.0.0.1", game.port, setOf(GameFeature.VITALS))
        click("☰ Menu"); click("Profile sync…")
        click("Sign in")
        waitForText("Enter your username and password.")
        onNodeWithText("Username").performTextInput("alice")
        onNodeWithText("Password").performTextInput("wrong")
        click("Sign in")
        waitForText("Invalid username or password.")
        // Replaces the text of the last text field, the password, so "wrong" does not stay in
        // front of "pw".
        onAllNodes(hasSetTextAction()).onLast().performTextReplacement("pw")
        click("Sign in")
        waitForText("Logged in as alice")
        click("⬆ Push to profile…"); click("⬆ Push now")
        waitForText("Plugins: 1 pushed")
        click("⬆ Push now")
        // The second push finds the plugin unchanged on the server.
        waitForText("Plugins: 0 pushed, 1 already in sync.")
        // Local changes made after the push: new plugin text, the prompt gag turned on and the
        // tools removed; the pull must undo all three.
        plugin.writeText("#alias {tt} {say two}")
        Prefs.get().putBoolean("gag_prompt_$suffix", true)
        Prefs.get().remove("tools_$suffix")
        click("← Back"); click("⬇ Pull from profile…")
        waitForText("⬇ Pull & apply")
        click("⬇ Pull & apply")
        waitForText("Plugins: 1 written.")
        // The pull restores "say one" in the live session, and the alias sc from the pushed tools
        // works again.
        assertEquals(listOf("say one"), session.scriptEngine.expandAlias("tt"))
        assertEquals(listOf("say s"), session.scriptEngine.expandAlias("sc"))
        assertFalse(session.gagPrompt)
        // The vitals bars appear only once the pulled features reach the open window.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("vitals").fetchSemanticsNodes().isNotEmpty() }
        val token = WebSync.token()
        click("← Back"); click("♻ Rotate token (new secret, old one dies)")
        waitForText("Token rotated.")
        assertNotEquals(token, WebSync.token())
        click("Log out")
        waitForText("Logged out.")
        assertFalse(WebSync.isLoggedIn())
        game.close(); s.stop(0)
    }

    @Test
    fun updateDialogDownloadsANewerBuild() = runComposeUiTest {
        val s = serve(mapOf("build" to "${DesktopBuildInfo.VERSION_CODE + 1}", "version" to "9"))
        setContent { App() }
        click("Cancel"); click("☰ Menu"); click("Check for updates…")
        waitForText("newer than this one.")
        click("Download")
        // The test run has no install directory, so a finished download shows this warning instead
        // of the install button.
        waitForText("Installing runs only from the installed Windows program")
        s.stop(0)
    }
}

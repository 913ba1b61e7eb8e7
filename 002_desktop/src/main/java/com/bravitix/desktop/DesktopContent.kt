/*
 * Runs the desktop client's startup and opens its main window. applicationContent installs logging
 * and the preference store, then the main-thread handler, notifications and theme. It then sets
 * the plugin directory, runs migrations, starts a freeze watchdog and a background web-sync
 * thread, and reads the script-debug flags from Prefs. Finally it restores the saved window size
 * and placement and shows a Window that draws windowContent. Prefs is installed before every
 * Prefs.get() call that follows it, and size and placement are written back to Prefs as they
 * change.
 */
package com.bravitix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.res.useResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.rememberWindowState
import com.bravitix.client.DiagnosticLogger
import com.bravitix.client.Log
import com.bravitix.client.Main
import com.bravitix.client.Migrations
import com.bravitix.client.Notifications
import com.bravitix.client.Prefs
import com.bravitix.client.ScriptDebug
import com.bravitix.client.ScriptErrorLog
import com.bravitix.client.SessionManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import org.jetbrains.skia.Image
import java.io.File

/**
 * Holds the two composable lambdas; applicationContent hands windowContent to the Window it
 * creates.
 */
object DesktopContent {
    /**
     * Draws App inside the main window's frame scope.
     */
    val windowContent: @Composable FrameWindowScope.() -> Unit = {
        App()
    }

    /**
     * Only the sync Runnable and the icon are wrapped in remember; every other startup step is a
     * plain call in this composable body.
     */
    val applicationContent: @Composable ApplicationScope.() -> Unit = {
        Log.install(CompositeLogger(listOf(DiagnosticLogger, PrintlnLogger(true))))
        Prefs.install(FileKeyValueStore.create())
        val defaultPluginDir = File(FileKeyValueStore.defaultPath("BraviTix").parentFile, "plugins")
        val overridePath = Prefs.get().getString("plugin_dir_override", "") ?: ""
        // An override is only used when it points at an existing directory
        val overrideDir = overridePath
            .takeIf { it.isNotBlank() }
            ?.let { File(it) }
            ?.takeIf { it.exists() && it.isDirectory }
        SessionManager.defaultPluginDir = overrideDir ?: defaultPluginDir
        Main.install(SwingMainHandler())
        Notifications.install(DesktopNotificationSink)
        ThemeStore.load()
        Log.get().log("Main", "Desktop startup - prefs: " + FileKeyValueStore.defaultPath())
        Migrations.runAll()
        FreezeWatchdog.start(FileKeyValueStore.defaultPath("BraviTix").parentFile)
        val rotate = remember { Runnable { WebSync.rotateOnLaunch() } }
        val thread = Thread(rotate, "websync-rotate")
        thread.apply { isDaemon = true }
        thread.start()
        ScriptErrorLog.install(File(FileKeyValueStore.defaultPath("BraviTix").parentFile, "script_errors.log"))
        ScriptDebug.enabled = Prefs.get().getBoolean("script_debug_enabled", false)
        ScriptDebug.verboseTriggerTests = Prefs.get().getBoolean("script_debug_verbose", false)
        ScriptDebug.inlineTerminal = Prefs.get().getBoolean("script_debug_inline", false)
        ScriptDebug.addListener(InlineDebugNotes)
        val savedW = Prefs.get().getInt("desktop_window_w", 1100).coerceAtLeast(480)
        val savedH = Prefs.get().getInt("desktop_window_h", 760).coerceAtLeast(320)
        val savedMaximized = Prefs.get().getBoolean("desktop_window_maximized", true)
        val state = rememberWindowState(
            placement = if (savedMaximized) WindowPlacement.Maximized else WindowPlacement.Floating,
            size = DpSize(savedW.dp, savedH.dp)
        )
        // Persist the window size once resizing settles
        LaunchedEffect(state) {
            // The 500 ms debounce means a drag-resize is saved only once the size has held still
            // for half a second. collectLatest abandons an earlier write when a newer size
            // arrives.
            snapshotFlow { state.size }
                .debounce(500L)
                .collectLatest { size ->
                    if (state.placement == WindowPlacement.Floating) {
                        // Only Floating sizes are saved, so the size restored on the next launch
                        // is the last floating one. On read the width is raised to at least 480,
                        // so a stored 300 opens as 480.
                        Prefs.get().putInt("desktop_window_w", size.width.value.toInt())
                        // Dp values are truncated: 759.6 dp is stored as 759.
                        Prefs.get().putInt("desktop_window_h", size.height.value.toInt())
                    }
                }
        }
        LaunchedEffect(state) {
            // Any placement other than Maximized, Fullscreen included, stores false, so the next
            // launch opens Floating.
            snapshotFlow { state.placement }
                .collectLatest { placement ->
                    Prefs.get().putBoolean("desktop_window_maximized", placement == WindowPlacement.Maximized)
                }
        }
        // A missing or unreadable icon leaves the window without one
        val appIcon = remember {
            // Runs only once because it sits inside remember, so the icon is decoded a single
            // time.
            try {
                // The PNG resource is read fully into bytes, decoded by Skia and wrapped as a
                // Compose painter.
                useResource("icons/bravitix_256.png") { stream ->
                    BitmapPainter(Image.makeFromEncoded(stream.readBytes()).toComposeImageBitmap())
                }
            } catch (e: Throwable) {
                // Catching Throwable also covers errors as well as exceptions, so a null icon is
                // passed to Window.
                null
            }
        }
        Window(
            onCloseRequest = ::exitApplication,
            state = state,
            title = "BraviTix Desktop",
            icon = appIcon,
            content = windowContent
        )
    }
}

package com.bravitix.client.lua54

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Loads the bravitix_lua native library on first use.
 *
 * Desktop flow:
 *   - Detects (os, arch) at runtime from system properties.
 *   - Extracts the matching DLL / .so from the JAR's `/native/` resource dir
 *     into a private temp directory.
 *   - Calls `System.load(absolutePath)` so the JVM finds it by filename
 *     without requiring a directory on `java.library.path`.
 *
 * Android flow (Dalvik/ART):
 *   - Skips JAR extraction entirely — Android uses APK native-lib slots.
 *   - Calls `System.loadLibrary("bravitix_lua")` so the APK loader resolves
 *     the correct `lib/<ABI>/libckmud_lua.so` for the running device.
 *   - If loading fails, throws with the device's `os.arch` in the message
 *     so the error surfaces as a hard failure rather than a silent fallback.
 */
object NativeLibLoader {
    /**
     * Volatile lets a thread that calls ensureLoaded after loading has finished see the flag set.
     */
    @Volatile private var loaded = false

    /**
     * Synchronized means concurrent first calls load the library only once, while later calls
     * return early.
     */
    @Synchronized
    fun ensureLoaded() {
        if (loaded) return
        if (isAndroid()) loadOnAndroid() else loadOnDesktop()
        // The flag is set only after a load succeeds, so a call that throws leaves it false and
        // the next call tries again.
        loaded = true
    }

    /**
     * Returns true when the JVM that is running this code is the Android
     * runtime rather than a standard desktop JVM.
     * Detection checks `java.vm.name` and `java.vm.vendor` for "android",
     * and `java.vm.name` for "dalvik".
     */
    private fun isAndroid(): Boolean {
        val vmName   = (System.getProperty("java.vm.name")   ?: "").lowercase()
        val vmVendor = (System.getProperty("java.vm.vendor") ?: "").lowercase()
        // Missing properties count as empty strings, so a JVM without them is treated as desktop.
        return vmName.contains("android") || vmVendor.contains("android") || vmName.contains("dalvik")
    }

    // ── Android path ─────────────────────────────────────────────────────

    private fun loadOnAndroid() {
        try {
            // loadLibrary (not System.load) lets the APK loader resolve the
            // .so from the ABI-specific lib/<abi>/ directory.
            System.loadLibrary("bravitix_lua")
        } catch (e: UnsatisfiedLinkError) {
            val arch = System.getProperty("os.arch")
            throw UnsatisfiedLinkError(
                "Failed to load libckmud_lua.so on Android — APK was built without " +
                "the native lib for this device's ABI ($arch).  " +
                "Detail: ${e.message}"
            )
        }
    }

    // ── Desktop path ─────────────────────────────────────────────────────

    private fun loadOnDesktop() {
        val resource = pickDesktopResource()
        val stream = NativeLibLoader::class.java.getResourceAsStream(resource)
            ?: throw UnsatisfiedLinkError(
                "bravitix_lua native library not found in JAR resources at $resource.  " +
                "Did you run build-natives.ps1 to build the DLL/SO before packaging?"
            )

        // A new temp directory on each load keeps the extracted file name unchanged, so
        // System.load gets the exact file name.
        val tmpDir = Files.createTempDirectory("bravitix-lua54-").toFile()
        // deleteOnExit runs in reverse order of registration, so the file registered later is
        // deleted before its directory.
        tmpDir.deleteOnExit()
        val out = File(tmpDir, resource.substringAfterLast('/'))
        stream.use { Files.copy(it, out.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        out.deleteOnExit()

        try {
            System.load(out.absolutePath)
        } catch (e: UnsatisfiedLinkError) {
            throw UnsatisfiedLinkError(
                "System.load failed for ${out.absolutePath}.  Detail: ${e.message}"
            )
        }
    }

    private fun pickDesktopResource(): String {
        val os      = (System.getProperty("os.name")   ?: "").lowercase()
        val rawArch = (System.getProperty("os.arch")   ?: "").lowercase()
        val arch = when {
            // "amd64" and "x86_64" both map to "x64" and "aarch64" and "arm64" both map to
            // "arm64", so each resource path has one spelling per arch; e.g. a Windows amd64 JVM
            // gives /native/windows/x64/bravitix_lua.dll.
            rawArch.contains("amd64") || rawArch.contains("x86_64") -> "x64"
            rawArch.contains("aarch64") || rawArch.contains("arm64") -> "arm64"
            else -> rawArch
        }
        return when {
            os.contains("windows") -> "/native/windows/$arch/bravitix_lua.dll"
            os.contains("linux")   -> "/native/linux/$arch/libckmud_lua.so"
            // macOS is checked by name and throws before any extraction is tried.
            os.contains("mac") || os.contains("darwin") ->
                throw UnsatisfiedLinkError("macOS is not a supported build target for BraviTix — Windows + Android only.  See /native/ for available platforms.")
            else -> throw UnsatisfiedLinkError("Unsupported OS: '$os' (arch '$rawArch').  Add a native build for it under /native/.")
        }
    }
}

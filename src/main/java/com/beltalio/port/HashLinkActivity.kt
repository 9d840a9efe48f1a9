/*
 * Runs a HashLink program inside an SDL activity. On first creation it copies every bundled asset,
 * plus a set of native libraries renamed to .hdll, into the app's files directory. It then lets
 * SDL load the listed libraries and call SDL_main in libhllauncher.so, passing the files directory
 * and the hlboot.dat path. A touch overlay is laid over the SDL view and starts polling.
 * Orientation is pinned to sensor landscape on every resume and configuration change, and whenever
 * SDL asks to set it; each resume also requests the fastest display mode at the current
 * resolution.
 */
package com.beltalio.port

import android.content.pm.ActivityInfo
import android.content.res.AssetManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import np.dcc.protect.EntryPoint
import org.libsdl.app.SDLActivity

class HashLinkActivity : SDLActivity() {
    companion object {
        init {
            EntryPoint.stub(0)
        }
    }

    private fun forceLandscape() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    // Picks the highest refresh rate among the modes with the current resolution
    private fun enableHighRefreshRate() {
        // If there is no display, or no mode matches, the window's preferred mode is left
        // unchanged.
        val display = display ?: return
        val modes = display.supportedModes
        // Only modes with the current physical size qualify, so the resolution never changes. For
        // example, with 1080x2400 modes at 60 and 120 Hz and a 720x1600 mode at 90 Hz, it picks
        // the 120 Hz mode.
        val best = modes.filter {
            it.physicalWidth == display.mode.physicalWidth && it.physicalHeight == display.mode.physicalHeight
        }.maxByOrNull { it.refreshRate } ?: return
        Log.i("BeltaLio", "modes=${modes.size} cur=${display.mode.modeId}/${display.mode.refreshRate} best=${best.modeId}/${best.refreshRate}")
        // The attributes are assigned back to the window so that the new mode id is applied.
        val lp = window.attributes
        lp.preferredDisplayModeId = best.modeId
        window.attributes = lp
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // SDL's main reads hlboot.dat from filesDir, so the assets are in place before SDL starts.
        extractAssetsIfNeeded()
        super.onCreate(savedInstanceState)
        val overlay = TouchOverlayView(this)
        addContentView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay.startPolling()
    }

    override fun getLibraries(): Array<String> {
        // SDL loads these in order, so the C++ runtime comes first and hllauncher, which contains
        // SDL_main, comes last.
        return arrayOf("c++_shared", "sdl", "openalrt", "hl", "hllauncher")
    }

    override fun getMainSharedObject(): String {
        return "libhllauncher.so"
    }

    override fun getMainFunction(): String {
        return "SDL_main"
    }

    /**
     * The native main receives two arguments: the root directory and the boot file's path.
     */
    override fun getArguments(): Array<String> {
        val root = filesDir.absolutePath
        val bootDat = File(filesDir, "hlboot.dat").absolutePath
        return arrayOf(root, bootDat)
    }

    /**
     * The requested size, resizability and hint are ignored, so SDL can never leave landscape.
     */
    override fun setOrientationBis(w: Int, h: Int, resizable: Boolean, hint: String?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    override fun onResume() {
        forceLandscape()
        enableHighRefreshRate()
        super.onResume()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        forceLandscape()
        super.onConfigurationChanged(newConfig)
    }

    private fun extractAssetsIfNeeded() {
        val root = filesDir
        // The marker is written only after all copies finish, so an interrupted extraction runs
        // again in full. Deleting the marker also forces a new extraction.
        val marker = File(root, ".extracted_v2")
        if (marker.exists()) {
            Log.i("BeltaLio", "Assets already extracted")
            return
        }
        val am = assets
        val files = mutableListOf<String>()
        collectAssets(am, "", files)
        Log.i("BeltaLio", "Extracting ${files.size} entries to $root")
        for (path in files) {
            val out = File(root, path)
            out.parentFile?.mkdirs()
            try {
                am.open(path).use { input ->
                    FileOutputStream(out).use { output ->
                        input.copyTo(output)
                    }
                }
            } catch (e: FileNotFoundException) {
                // Entries that can't be opened or written are skipped
            }
        }
        // Copy the bundled native libraries into the files directory as .hdll files
        val hdlls = listOf("fish", "fmt", "sdl", "openal", "ssl", "uv", "ui", "steam", "discord")
        for (name in hdlls) {
            // For example, "fmt" is copied from libfmt.so to fmt.hdll. A failed copy is logged and
            // then skipped.
            val src = File(applicationInfo.nativeLibraryDir, "lib$name.so")
            val dst = File(root, "$name.hdll")
            try {
                src.copyTo(dst, overwrite = true)
                Log.i("BeltaLio", "hdll: $name -> ${dst.length()} bytes")
            } catch (e: Exception) { Log.w("BeltaLio", "hdll copy failed: $name (${e.message})") }
        }
        // The marker is written even if some copies failed, so those files are not retried later.
        marker.writeText("done")
        Log.i("BeltaLio", "Extraction complete")
    }

    private fun collectAssets(am: AssetManager, path: String, out: MutableList<String>) {
        // A name that lists no children is treated as a file. With path "" and the entry "res",
        // this gives "res", and its children give entries such as "res/a.png".
        val entries = am.list(path) ?: return
        for (name in entries) {
            val full = if (path.isEmpty()) name else "$path/$name"
            val sub = am.list(full)
            if (sub != null && sub.isNotEmpty()) {
                collectAssets(am, full, out)
            } else {
                out.add(full)
            }
        }
    }
}

// Stand-in for SDL's Java activity. SDL and the native engine behind it (libsdl, libhl,
// libhllauncher, libopenalrt and the game's hlboot.dat) are not rebuilt here, so this class runs no
// native code: its surface is a plain view, and where SDL would load the libraries and run the main
// function it logs what it was handed, in one line under the tag "SDL".
package org.libsdl.app

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View

abstract class SDLActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(View(this).apply { setBackgroundColor(Color.BLACK) })
        Log.i("SDL", "load ${getLibraries().joinToString()}; run ${getMainFunction()} of " +
            "${getMainSharedObject()} with ${getArguments().joinToString()}")
    }

    protected abstract fun getLibraries(): Array<String>
    protected abstract fun getMainSharedObject(): String
    protected abstract fun getMainFunction(): String
    protected abstract fun getArguments(): Array<String>

    /** SDL calls this when the game asks for a window size and orientation. */
    abstract fun setOrientationBis(w: Int, h: Int, resizable: Boolean, hint: String?)
}

// Stand-in for SDL's native touch layer, which is part of the native engine and is not rebuilt
// here. Registered in robolectric.properties, this shadow answers TouchOverlayView's natives: it
// holds the words the engine reports (a run sets them as the engine would) and records the editing
// switch and each layout reload.
package com.beltalio.port

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowView

@Implements(TouchOverlayView::class)
class ShadowTouchOverlayView : ShadowView() {
    /** Bit 0 hides the controls, bits 2..6 press buttons 0..4. */
    var flags = 0
    /** Stick position: two signed 16-bit halves in hundredths, low half x. */
    var knob = 0
    /** Pad center: two signed 16-bit halves in ten-thousandths, low half x; -1 = no finger on the pad. */
    var anchor = -1
    /** The last editing switch, null until the overlay sets one. */
    var editing: Boolean? = null
    var reloads = 0

    @Implementation fun nativeFlags(): Int = flags
    @Implementation fun nativeKnob(): Int = knob
    @Implementation fun nativeAnchor(): Int = anchor
    @Implementation fun nativeSetEditing(on: Boolean) { editing = on }
    @Implementation fun nativeReloadLayout() { reloads++ }
}

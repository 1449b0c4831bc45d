// Stand-in for the video surface libVLC draws on: Robolectric's SurfaceView has no Surface, and
// libVLC's window fails on the missing one when views are attached. Registered with ShadowLibVLC in
// src/test/resources/robolectric.properties; attaching draws nothing here.
package com.example.myapplication1.stubs

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.videolan.libvlc.AWindow
import org.videolan.libvlc.interfaces.IVLCVout

@Implements(AWindow::class, isInAndroidSdk = false)
class ShadowAWindow {
    /** Attaches nothing: there is no surface to attach. */
    @Implementation
    fun attachViews(listener: IVLCVout.OnNewVideoLayoutListener?) = Unit
}

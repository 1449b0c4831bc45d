// Stand-in for libVLC's native library, which cannot load on the build machine: without it
// LibVLC's constructor ends the process (System.exit(1)). Registered for every test run in
// src/test/resources/robolectric.properties together with instrumentedPackages=org.videolan.libvlc,
// so libVLC's native methods become no-ops and LibVLC and MediaPlayer can be made, played, stopped
// and released.
package com.example.myapplication1.stubs

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.videolan.libvlc.LibVLC

@Implements(LibVLC::class, isInAndroidSdk = false)
class ShadowLibVLC {
    companion object {
        /** Loads nothing: there is no native library to load. */
        @JvmStatic
        @Implementation
        fun loadLibraries() = Unit
    }
}

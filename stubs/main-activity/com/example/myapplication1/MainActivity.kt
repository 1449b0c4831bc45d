package com.example.myapplication1

import androidx.activity.ComponentActivity

/**
 * Stand-in for MainActivity while src/main/java/com/example/myapplication1/MainActivity.kt cannot
 * join the build (it needs every ui folder). PlaybackActivity opens it when it leaves as the task's
 * root and asks it for the shared image cache; here that cache is Coil's default. Remove this folder
 * from pom.xml once MainActivity.kt is listed.
 */
class MainActivity : ComponentActivity() {
    companion object {
        fun useSharedImageCache() = Unit
    }
}

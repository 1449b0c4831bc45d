package com.example.myapplication1.ui

import androidx.compose.runtime.Composable
import com.example.myapplication1.ui.components.NavDestination

/**
 * Shared composable lambdas that render [MoodApp] with its defaults and
 * opened on the Movies and Series destinations.
 */
object ComposableSingletons {
    /**
     * Stored as vals so every use shares one lambda instance instead of allocating a new one.
     */
    internal val moodApp: @Composable () -> Unit = {
        MoodApp()
    }

    internal val moodAppMovies: @Composable () -> Unit = {
        MoodApp(initial = NavDestination.Movies)
    }

    internal val moodAppSeries: @Composable () -> Unit = {
        MoodApp(initial = NavDestination.Series)
    }
}

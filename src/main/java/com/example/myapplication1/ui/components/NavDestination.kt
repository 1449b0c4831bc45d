/*
 * Maps each side-rail destination to a string resource id for its label and an outlined Material
 * icon. From the full entry list it derives the subset shown as primary items.
 */
package com.example.myapplication1.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Slideshow
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.myapplication1.R

/** Top-level destinations reachable from the side navigation rail. */
enum class NavDestination(val label: Int, val icon: ImageVector) {
    /**
     * Declaration order matters, because entries and therefore primary follow it, with Search
     * first.
     */
    Search(R.string.nav_search, Icons.Outlined.Search),
    /**
     * Channel's label reuses the app name string instead of a nav-specific string.
     */
    Channel(R.string.app_name, Icons.Outlined.Campaign),
    LiveTv(R.string.nav_live_tv, Icons.Outlined.LiveTv),
    Movies(R.string.nav_movies, Icons.Outlined.Movie),
    Series(R.string.nav_series, Icons.Outlined.Slideshow),
    MyList(R.string.nav_my_list, Icons.Outlined.StarBorder),
    Downloads(R.string.nav_downloads, Icons.Outlined.Download),
    Settings(R.string.nav_settings, Icons.Outlined.Settings),
    Profile(R.string.nav_profile, Icons.Outlined.AccountCircle);

    /**
     * The primary list keeps declaration order after the two removals, which leaves seven entries,
     * Search through Downloads.
     */
    companion object {
        /** All destinations except Profile and Settings. */
        val primary: List<NavDestination> = entries.minus(Profile).minus(Settings)
    }
}

package com.example.myapplication1.ui.mylist

import androidx.compose.runtime.Composable

import com.example.myapplication1.data.CatalogSection

internal object ComposableSingletonsMyListScreenKt {

    // Each preview is kept as its own singleton lambda.

    internal val `lambda$1069352179`: @Composable () -> Unit = {
        MyListContent(sample())
    }

    internal val `lambda$1585904678`: @Composable () -> Unit = {
        // Movies entries only.
        MyListContent(
            sample()
                .filter { it.section == CatalogSection.Movies },
        )
    }

    /**
     * Passes an empty list to show how MyListContent renders with no entries.
     */
    internal val `lambda$1247786094`: @Composable () -> Unit = {
        MyListContent(emptyList())
    }
}

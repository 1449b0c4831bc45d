package com.example.myapplication1.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.myapplication1.R

/** Static lambdas of [ParentalScreen]'s LazyColumn items. */
internal object ComposableSingletonsParentalScreenKt {
    /**
     * Each lambda captures nothing and reads its text through stringResource while composing, so
     * one shared instance serves every recomposition and still shows the current locale's string.
     */
    val parentalTitleHeader: @Composable LazyItemScope.() -> Unit =
        @Composable { SectionHeader(stringResource(R.string.parental_title)) }
    val parentalExplainNote: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.parental_explain)) }
    val parentalCategoriesHeader: @Composable LazyItemScope.() -> Unit =
        @Composable { SectionHeader(stringResource(R.string.parental_categories)) }
    val parentalCategoriesNote: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.parental_categories_note)) }
    val parentalReadingGroupsNote: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.parental_reading_groups)) }
    val parentalNoGroupsNote: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.parental_no_groups)) }
    val parentalLimitsNote: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.parental_limits)) }
}

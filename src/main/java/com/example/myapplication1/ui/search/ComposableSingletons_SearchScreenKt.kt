package com.example.myapplication1.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.data.SampleCatalogs
import com.example.myapplication1.ui.contentHorizontalPadding
import com.example.myapplication1.ui.theme.MoodColors

/**
 * Item and content lambdas for the search screen, held as single instances so each use shares the
 * same object.
 */
internal object `ComposableSingletons$SearchScreenKt` {
  internal val `lambda$605756572`: @Composable LazyItemScope.() -> Unit = @Composable {
      Heading(stringResource(R.string.browse_by_genre))
  }

  /**
   * Horizontal padding matches contentHorizontalPadding so the note lines up with the heading
   * above it.
   */
  internal val `lambda$1710627809`: @Composable LazyItemScope.() -> Unit = @Composable {
      Text(
          text = stringResource(R.string.genre_note),
          modifier = Modifier.padding(start = contentHorizontalPadding, top = 6.dp, end = contentHorizontalPadding),
          color = MoodColors.textTertiary,
          style = MaterialTheme.typography.bodySmall,
      )
  }

  /**
   * Shows SearchResults filled with every sample catalog entry that searchAll matches for "s".
   */
  internal val `lambda$-1762364153`: @Composable () -> Unit = @Composable {
      SearchResults(
          state = SearchUiState.Results(SampleCatalogs.searchAll("s")),
          query = "s",
      )
  }

  /**
   * Shows SearchResults with an empty result list, for the no-results layout.
   */
  internal val `lambda$-506439792`: @Composable () -> Unit = @Composable {
      SearchResults(
          state = SearchUiState.Results(emptyList()),
          query = "zzzz",
      )
  }
}

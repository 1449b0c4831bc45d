package com.example.myapplication1.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.myapplication1.data.MediaItem

/**
 * A poster card for grid cells: a [PosterCard] as wide as its cell, so a fixed column count
 * sets the card size instead of [PosterCardWidth].
 */
@Composable
fun VerticalPosterCard(
    item: MediaItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    PosterCard(item = item, onClick = onClick, modifier = modifier, width = null)
}

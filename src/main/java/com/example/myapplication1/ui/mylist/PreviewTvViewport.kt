package com.example.myapplication1.ui.mylist

import androidx.compose.ui.tooling.preview.Preview

/** Previews a screen at the 960×540 dp viewport of a 1080p TV. */
@Preview(widthDp = 960, heightDp = 540, showBackground = true, backgroundColor = 0xFF000000)
annotation class PreviewTvViewport

package com.example.myapplication1.ui

import androidx.compose.ui.unit.dp

/** The horizontal inset of every section's content. */
val contentHorizontalPadding = 22.dp

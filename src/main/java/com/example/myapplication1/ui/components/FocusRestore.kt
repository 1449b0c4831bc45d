package com.example.myapplication1.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * id names the restoreFocus target that is still waiting for focus. null means nothing is pending.
 */
class FocusRestore { var id by mutableStateOf<String?>(null) }

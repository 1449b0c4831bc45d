package com.example.myapplication1.ui.player

// Which zone of the transport holds the focus.
internal enum class PlayerZone { Buttons, Bar }

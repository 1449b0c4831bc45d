package com.example.myapplication1.ui.player

/** A labelled health state line. */
data class HealthLine(val label: String, val state: String, val settled: Boolean = true)

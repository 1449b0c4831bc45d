package com.example.myapplication1.ui.player

internal enum class Diagnosis { Healthy, Network, Source, Device, Unstable }

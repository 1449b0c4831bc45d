/*
 * Defines five fixed values: Healthy, Network, Source, Device and Unstable.
 */
package com.example.myapplication1.ui.player

enum class Diagnosis { Healthy, Network, Source, Device, Unstable }

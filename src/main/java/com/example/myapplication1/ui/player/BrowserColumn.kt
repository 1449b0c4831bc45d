/*
 * Names two browser columns, one for categories and one for channels.
 */
package com.example.myapplication1.ui.player

enum class BrowserColumn { Categories, Channels }

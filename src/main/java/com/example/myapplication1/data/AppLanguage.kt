package com.example.myapplication1.data

/** The language the UI is shown in, with its language tag and its own display label. */
enum class AppLanguage(val tag: String, val label: String) {
    /**
     * Each label is written in its own language, whatever the current UI language.
     */
    English("en", "English"),

    Arabic("ar", "العربية"),
}

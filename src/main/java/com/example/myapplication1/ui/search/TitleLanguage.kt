/*
 * Two title languages, each holding a string resource for its label.
 */
package com.example.myapplication1.ui.search

import com.example.myapplication1.R

enum class TitleLanguage(val label: Int) {
    Arabic(R.string.lang_arabic),
    Foreign(R.string.lang_foreign)
}

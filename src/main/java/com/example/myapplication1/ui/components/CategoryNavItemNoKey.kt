/*
 * A key function that ignores its argument and always returns null.
 */
package com.example.myapplication1.ui.components

internal object CategoryNavItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

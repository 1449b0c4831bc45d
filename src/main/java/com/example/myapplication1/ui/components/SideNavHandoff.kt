package com.example.myapplication1.ui.components

/** Callbacks the side nav uses to hand focus to the active tab's content and
 *  to pass back-navigation to it. */
class SideNavHandoff {
    /**
     * Starts null, so callers must handle no content having registered.
     */
    var focusEntry: (() -> Boolean)? = null
    var onBack: (() -> Boolean)? = null
}

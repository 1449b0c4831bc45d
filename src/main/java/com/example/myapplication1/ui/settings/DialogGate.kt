package com.example.myapplication1.ui.settings

/**
 * Lets a screen tell its page how to close an open dialog.
 *
 * Cleared again when the page leaves composition.
 */
class DialogGate {
    /**
     * Null while no handler is registered; DialogGateDisposable sets it back to null.
     */
    var onDismiss: (() -> Boolean)? = null
}

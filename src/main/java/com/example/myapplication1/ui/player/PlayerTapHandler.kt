package com.example.myapplication1.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// A tap closes whatever is open in this order: a picker first, the quick bar
// second, the browser third, the transport fourth. If nothing is open the
// transport appears.
internal class PlayerTapHandler(
    private val picking: MutableState<QuickItem?>,
    private val quickBar: MutableState<Boolean>,
    private val browsing: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val zone: MutableState<PlayerZone>,
    private val lastInput: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onTap = {
        when {
            // A picker closes on its own and leaves the quick bar and transport as they are.
            picking.value != null -> picking.value = null
            quickBar.value -> {
                // Closing the quick bar brings the transport back in its place.
                quickBar.value = false
                controlsVisible.showControls(lastInput)
            }

            browsing.value -> browsing.value = false
            controlsVisible.value -> {
                // Focus returns to Buttons, so the next show starts there.
                controlsVisible.value = false
                zone.value = PlayerZone.Buttons
            }

            else -> controlsVisible.showControls(lastInput)
        }
    })
}

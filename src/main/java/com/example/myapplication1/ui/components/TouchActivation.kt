package com.example.myapplication1.ui.components

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.semantics

// Touches on the wrapped area are resolved through the semantics tree: the topmost enabled node
// under the touch point that has a click (or long-click) action gets focused and activated.

private val CoversTouches = SemanticsPropertyKey<Unit>("CoversTouches")
/**
 * Only presence is checked, so the value is always Unit.
 */
private var SemanticsPropertyReceiver.coversTouches by CoversTouches

// Marks this element as covering what lies beneath it: a touch inside it that finds no control in
// its own subtree does not fall through to nodes underneath.
@Composable
fun Modifier.coversTouches(): Modifier = semantics { coversTouches = Unit }.touchActivatesControls()

@Composable
fun Modifier.touchActivatesControls(): Modifier {
    val view = LocalView.current
    // These are one-slot arrays, so handlers keyed on Unit or view read current values without
    // restarting.
    val placed = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val travelled = remember { booleanArrayOf(false) }
    return onGloballyPositioned { placed[0] = it }
        .pointerInput(Unit) {
            // A press that moves further than touchSlop counts as a drag, so it must not still act
            // when the finger finally lifts.
            awaitEachGesture {
                // The Initial pass sees the press before children can consume it, and
                // requireUnconsumed = false keeps a press that a child already handled from going
                // untracked.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                travelled[0] = false
                var change = awaitPointerEvent(pass = PointerEventPass.Initial).changes.firstOrNull { it.id == down.id }
                while (change != null) {
                    // This compares against the down position, not the previous event, and once
                    // set the flag stays true until the next press resets it.
                    if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) travelled[0] = true
                    // The flag keeps its value after lift, because the tap detector in the later
                    // Main pass reads it for this same release.
                    if (!change.pressed) return@awaitEachGesture
                    change = awaitPointerEvent(pass = PointerEventPass.Initial).changes.firstOrNull { it.id == down.id }
                }
            }
        }
        .pointerInput(view) {
            detectTapGestures(
                onLongPress = { if (!travelled[0]) activate(view, placed[0], it, longPress = true) },
                onTap = { if (!travelled[0]) activate(view, placed[0], it, longPress = false) },
            )
        }
}

// Calls onTap on a tap; with a null onTap the modifier is returned unchanged.
@Composable
fun Modifier.onTouchTap(onTap: (() -> Unit)?): Modifier {
    // The tap detector is keyed on Unit, so it keeps calling the latest onTap without restarting.
    val tap by rememberUpdatedState(onTap)
    return if (onTap == null) this else pointerInput(Unit) { detectTapGestures { tap?.invoke() } }
}

// The touch position is local to the wrapped element; it is translated to root coordinates when
// that element is still attached, otherwise used as is.
private fun activate(view: View, bounds: LayoutCoordinates?, contentPosition: Offset, longPress: Boolean) {
    // A view that is not a ViewRootForTest provides no semantics owner, so the touch does nothing.
    val owner = (view as? ViewRootForTest)?.semanticsOwner ?: return
    val root =
        if (bounds != null && bounds.isAttached) bounds.localToRoot(contentPosition)
        else contentPosition
    val node = topmostUnder(owner.unmergedRootSemanticsNode, root, longPress) ?: return
    // Focus goes first, and possibly to an ancestor of the node that then receives the click.
    focusTaker(node)?.config?.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
    val action = if (longPress) SemanticsActions.OnLongClick else SemanticsActions.OnClick
    node.config.getOrNull(action)?.action?.invoke()
}

// The node itself or its nearest ancestor that can take focus.
private fun focusTaker(node: SemanticsNode): SemanticsNode? =
    generateSequence(node) { it.parent }.firstOrNull { it.config.contains(SemanticsActions.RequestFocus) }

// Children are searched last-to-first, so elements drawn later win; a node only answers for
// itself when none of its children under the point does.
private fun topmostUnder(node: SemanticsNode, boundsInRoot: Offset, longPress: Boolean): SemanticsNode? {
    for (child in node.children.asReversed()) {
        if (!child.boundsInRoot.contains(boundsInRoot)) continue
        val hit = topmostUnder(child, boundsInRoot, longPress)
        if (hit != null) return hit
        // A covering element stops the search from reaching anything beneath it.
        if (child.config.contains(CoversTouches)) return null
    }
    val action = if (longPress) SemanticsActions.OnLongClick else SemanticsActions.OnClick
    // This bounds check matters for the root; a child is only searched after its own bounds
    // matched.
    return node.takeIf { it.config.contains(action) && !it.config.contains(SemanticsProperties.Disabled) && it.boundsInRoot.contains(boundsInRoot) }
}

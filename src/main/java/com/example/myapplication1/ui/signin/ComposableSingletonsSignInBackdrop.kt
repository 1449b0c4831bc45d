/*
 * Holds one reusable composable lambda that draws SignInBackdrop with default arguments.
 */
package com.example.myapplication1.ui.signin

import androidx.compose.runtime.Composable

object ComposableSingletonsSignInBackdrop {
    val backdropLambda: @Composable () -> Unit = {
        SignInBackdrop()
    }
}

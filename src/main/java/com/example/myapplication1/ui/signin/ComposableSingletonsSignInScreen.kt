/*
 * Keeps three reusable composable lambdas, each drawing SignInScreen in a different sign-in state.
 */
package com.example.myapplication1.ui.signin

import androidx.compose.runtime.Composable

object ComposableSingletonsSignInScreen {
    /**
     * Relies on SignInScreen's default uiState.
     */
    val signInScreenLambda1: @Composable () -> Unit = {
        SignInScreen()
    }
    /**
     * Shows the failure state with a fixed message.
     */
    val signInScreenLambda2: @Composable () -> Unit = {
        SignInScreen(uiState = SignInUiState.Failed("Wrong username or password."))
    }
    /**
     * Shows the in-progress connecting state.
     */
    val signInScreenLambda3: @Composable () -> Unit = {
        SignInScreen(uiState = SignInUiState.Connecting)
    }
}

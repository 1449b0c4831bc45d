package com.example.myapplication1.ui.signin

/**
 * What the sign-in screen is doing at any moment.
 */
sealed interface SignInUiState {
    /** The form is shown and waiting for the user to fill it in and press sign in. */
    data object Editing : SignInUiState

    /** The credentials are being checked against the panel. */
    data object Connecting : SignInUiState

    /** Sign-in failed; [message] is ready to show to the user. */
    data class Failed(val message: String) : SignInUiState
}

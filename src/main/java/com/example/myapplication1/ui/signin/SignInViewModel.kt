/*
 * signIn moves the screen to Connecting, runs authentication in viewModelScope, then lands on
 * Editing after success or on Failed after any thrown error. Form problems fail at once, without a
 * network call. Besides another signIn call, dismissError is the way out of Failed.
 */
package com.example.myapplication1.ui.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication1.R
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.ProfileStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.xtream.XtreamApi
import com.example.myapplication1.data.xtream.XtreamCredentials
import com.example.myapplication1.data.xtream.XtreamStore
import com.example.myapplication1.data.xtream.signInMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Runs the sign-in flow: checks the form, authenticates against the Xtream
 * panel and publishes the outcome through [uiState].
 */
class SignInViewModel : ViewModel() {
    private val _uiState = MutableStateFlow<SignInUiState>(SignInUiState.Editing)
    val uiState: StateFlow<SignInUiState> = _uiState.asStateFlow()

    fun signIn(host: String, username: String, password: String) {
        // A repeated call while a request is pending is ignored, so a second press cannot start
        // another authentication.
        if (_uiState.value is SignInUiState.Connecting) return

        val normalizedHost = XtreamCredentials.normalizeHost(host)
        // Input that normalizes to blank fails here, before credentials are built.
        if (normalizedHost.isBlank()) {
            _uiState.value = SignInUiState.Failed(SettingsStore.text(R.string.bad_host))
            return
        }
        val credentials = XtreamCredentials(
            host = normalizedHost,
            username = username.trim(),
            password = password.trim(),
        )
        // The check sees trimmed values, so surrounding spaces never reach the server.
        if (!credentials.isComplete) {
            _uiState.value = SignInUiState.Failed(SettingsStore.text(R.string.fill_in_all))
            return
        }

        // This is set before the launch so that a repeated press meets the guard above.
        _uiState.value = SignInUiState.Connecting
        viewModelScope.launch {
            // runCatching turns any exception thrown by authenticate into Failed, with a message
            // built from the normalized host.
            runCatching { XtreamApi(credentials).authenticate() }
                .onSuccess { account ->
                    // A fresh login starts from an empty catalog
                    Catalogs.reset()
                    XtreamStore.save(credentials, account)
                    // forward the server's username, fall back to the typed one
                    ProfileStore.signIn(account.username.ifBlank { credentials.username })
                    // Success also returns to Editing, since SignInUiState has no success state.
                    _uiState.value = SignInUiState.Editing
                }
                .onFailure { error ->
                    _uiState.value = SignInUiState.Failed(error.signInMessage(normalizedHost))
                }
        }
    }

    fun dismissError() {
        // Only Failed is cleared, so calling this while Connecting leaves the pending outcome
        // untouched.
        if (_uiState.value is SignInUiState.Failed) _uiState.value = SignInUiState.Editing
    }
}

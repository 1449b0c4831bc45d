package com.example.myapplication1.ui

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.myapplication1.data.SettingsStore
import java.util.Locale

/**
 * Wraps content so all `stringResource`/resource lookups inside it resolve
 * against the *chosen* [com.example.myapplication1.data.AppLanguage], not just
 * the system locale. The layout direction inside is always LTR.
 */
@Composable
fun AppLocale(content: @Composable () -> Unit) {
    val settings by SettingsStore.settings.collectAsStateWithLifecycle()
    val baseContext = LocalContext.current
    // Keyed on the language ordinal and base context only, so other settings changes reuse the
    // existing localized context.
    val context = remember(settings.language.ordinal, baseContext) {
        // Copies the configuration so the base context's own configuration is left untouched.
        val config = Configuration(baseContext.resources.configuration).apply {
            setLocale(Locale(settings.language.tag))
            // Keep the layout direction left-to-right regardless of the chosen language.
            setLayoutDirection(Locale.ENGLISH)
        }
        baseContext.createConfigurationContext(config)
    }
    // Resources, configuration and layout direction are all overridden because lookups may read
    // any of these locals, not just the context.
    CompositionLocalProvider(
        LocalContext provides context,
        LocalResources provides context.resources,
        LocalConfiguration provides context.resources.configuration,
        LocalLayoutDirection provides LayoutDirection.Ltr,
        content = content,
    )
}

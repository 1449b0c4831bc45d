/*
 * Suspending shortcut: movie categories come straight from api.vodCategories(), unchanged.
 */
package com.example.myapplication1.data.xtream

suspend fun XtreamCatalogService.fetchMovieCategories() = api.vodCategories()

/*
 * Suspending shortcut: movie streams come straight from api.vodStreams(), called without
 * arguments.
 */
package com.example.myapplication1.data.xtream

suspend fun XtreamCatalogService.fetchMovieStreams() = api.vodStreams()

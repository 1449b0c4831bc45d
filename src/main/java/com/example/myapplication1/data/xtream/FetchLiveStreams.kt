/*
 * Suspending shortcut that returns api.liveStreams(), called without arguments, as is.
 */
package com.example.myapplication1.data.xtream

suspend fun XtreamCatalogService.fetchLiveStreams() = api.liveStreams()

/*
 * Suspending shortcut that returns api.liveCategories() from the catalogue service as is.
 */
package com.example.myapplication1.data.xtream

suspend fun XtreamCatalogService.fetchLiveCategories() = api.liveCategories()

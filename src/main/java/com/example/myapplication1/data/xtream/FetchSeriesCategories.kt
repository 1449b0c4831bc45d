/*
 * Suspending shortcut that returns api.seriesCategories() from the catalogue service as is.
 */
package com.example.myapplication1.data.xtream

suspend fun XtreamCatalogService.fetchSeriesCategories() = api.seriesCategories()

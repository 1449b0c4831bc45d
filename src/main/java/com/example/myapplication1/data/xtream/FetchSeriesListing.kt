/*
 * Suspending shortcut that returns api.series(), called without arguments, as is.
 */
package com.example.myapplication1.data.xtream

suspend fun XtreamCatalogService.fetchSeriesListing() = api.series()

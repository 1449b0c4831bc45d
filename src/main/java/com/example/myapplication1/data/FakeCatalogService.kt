/*
 * Serves sample catalogs and search hits from SampleCatalogs after an artificial delay, ignoring
 * subscriberId; a search waits a third as long as a catalog load.
 */
package com.example.myapplication1.data

import kotlinx.coroutines.delay

/**
 * A canned [CatalogService] that serves sample data after a simulated latency.
 */
class FakeCatalogService(
    private val latencyMillis: Long = 700,
) : CatalogService {

    override suspend fun catalog(
        section: CatalogSection,
        subscriberId: String,
    ): Catalog {
        delay(latencyMillis)
        return SampleCatalogs.of(section)
    }

    override suspend fun search(
        query: String,
        subscriberId: String,
        sections: Set<CatalogSection>,
    ): List<SearchHit> {
        val q = query.trim()
        // A blank or whitespace-only query returns no hits at once, with no delay.
        if (q.isEmpty()) return emptyList()
        // With the default 700 ms, integer division gives a 233 ms wait.
        delay(latencyMillis / 3)
        // Hits outside the requested sections are dropped, so an empty set yields no results.
        return SampleCatalogs.searchAll(q).filter { it.section in sections }
    }
}

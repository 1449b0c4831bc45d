package com.example.myapplication1.data

/**
 * Only categories has a default; featured and rows must always be given.
 */
data class Catalog(
    val featured: List<HeroItem>,
    val rows: List<CatalogRow>,
    /** The provider's own grouping, when it has one; empty otherwise. */
    val categories: List<CatalogCategory> = emptyList(),
)

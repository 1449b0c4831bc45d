/*
 * Builds in-memory sample catalogs for movies, series and live TV from hard-coded hero items and
 * rows. Each section's Catalog is assembled lazily on first access by catalogOf, which turns every
 * row into a matching category. The `of` function maps a section to its catalog. featuredMix
 * interleaves the movie and series heroes. searchAll walks the rows of every section in enum order
 * and tags each match with its section. Featured heroes are shown but never searched, since search
 * reads only rows.
 */
package com.example.myapplication1.data

/**
 * Bundled sample catalogs for each section, built from locally defined
 * featured items and rows.
 */
object SampleCatalogs {

    /**
     * Movie heroes leave `kind` at HeroItem's default, unlike seriesFeatured, which passes
     * MediaKind.Series explicitly alongside its section.
     */
    private val movieFeatured = listOf(
        HeroItem("nightfall", "New Movie", "NIGHTFALL",
            "One city. One night.\nNo way out.", "2024 • Action",
            listOf("2024", "16+", "Action", "1h 58m", "4K", "Dolby Atmos"),
            CatalogSection.Movies),
        HeroItem("dune-two", "New Movie", "DUNE: PART TWO",
            "The prophecy is not\nwhat they promised.", "2024 • Sci-Fi",
            listOf("2024", "13+", "Sci-Fi", "2h 46m", "4K", "Dolby Vision"),
            CatalogSection.Movies),
        HeroItem("civil-war", "New Movie", "CIVIL WAR",
            "Every border has\na story to tell.", "2024 • Drama",
            listOf("2024", "18+", "Drama", "1h 49m", "4K"),
            CatalogSection.Movies),
        HeroItem("furiosa", "New Movie", "FURIOSA",
            "The wasteland made her.\nRevenge will finish her.", "2024 • Adventure",
            listOf("2024", "16+", "Adventure", "2h 28m", "4K", "Dolby Atmos"),
            CatalogSection.Movies),
        HeroItem("the-fall-guy", "New Movie", "THE FALL GUY",
            "He does the stunts.\nNow he does the rescue.", "2024 • Action",
            listOf("2024", "13+", "Action", "2h 06m", "4K"),
            CatalogSection.Movies),
    )

    /**
     * The movie rows; the `rows` parameter of catalogOf shadows this property inside that
     * function. No id repeats across these five rows, so the per-section distinctBy in searchAll
     * removes nothing here.
     */
    private val rows: List<CatalogRow> = listOf(
        CatalogRow(
            "recommended", "Recommended For You",
            listOf(
                MediaItem("inception", "Inception", "2010 • Sci-Fi"),
                MediaItem("the-batman", "The Batman", "2022 • Action"),
                MediaItem("interstellar", "Interstellar", "2014 • Sci-Fi"),
                MediaItem("the-prestige", "The Prestige", "2006 • Mystery"),
                MediaItem("oppenheimer", "Oppenheimer", "2023 • Biography"),
                MediaItem("john-wick-4", "John Wick 4", "2023 • Action"),
                MediaItem("sicario", "Sicario", "2015 • Thriller"),
                MediaItem("arrival", "Arrival", "2016 • Sci-Fi"),
            ),
        ),
        CatalogRow(
            "new-releases", "New Releases",
            listOf(
                MediaItem("dune-two", "Dune: Part Two", "2024 • Sci-Fi"),
                MediaItem("civil-war", "Civil War", "2024 • Drama"),
                MediaItem("the-fall-guy", "The Fall Guy", "2024 • Action"),
                MediaItem("challengers", "Challengers", "2024 • Drama"),
                MediaItem("furiosa", "Furiosa", "2024 • Adventure"),
                MediaItem("kingdom", "Kingdom of the Planet", "2024 • Sci-Fi"),
                MediaItem("monkey-man", "Monkey Man", "2024 • Action"),
            ),
        ),
        CatalogRow(
            "action", "Action & Adventure",
            listOf(
                MediaItem("mad-max", "Mad Max: Fury Road", "2015 • Action"),
                MediaItem("top-gun", "Top Gun: Maverick", "2022 • Action"),
                MediaItem("mission-7", "Mission: Impossible 7", "2023 • Action"),
                MediaItem("the-raid", "The Raid", "2011 • Action"),
                MediaItem("heat", "Heat", "1995 • Crime"),
                MediaItem("gladiator", "Gladiator", "2000 • Epic"),
                MediaItem("casino-royale", "Casino Royale", "2006 • Action"),
            ),
        ),
        CatalogRow(
            "because-inception", "Because You Watched Inception",
            listOf(
                MediaItem("tenet", "Tenet", "2020 • Sci-Fi"),
                MediaItem("memento", "Memento", "2000 • Mystery"),
                MediaItem("shutter-island", "Shutter Island", "2010 • Thriller"),
                MediaItem("source-code", "Source Code", "2011 • Sci-Fi"),
                MediaItem("looper", "Looper", "2012 • Sci-Fi"),
                MediaItem("primer", "Primer", "2004 • Sci-Fi"),
            ),
        ),
        CatalogRow(
            "award-winners", "Award Winners",
            listOf(
                MediaItem("parasite", "Parasite", "2019 • Drama"),
                MediaItem("nomadland", "Nomadland", "2020 • Drama"),
                MediaItem("moonlight", "Moonlight", "2016 • Drama"),
                MediaItem("birdman", "Birdman", "2014 • Comedy"),
                MediaItem("spotlight", "Spotlight", "2015 • Drama"),
                MediaItem("green-book", "Green Book", "2018 • Drama"),
            ),
        ),
    )

    /**
     * Each series hero repeats CatalogSection.Series and sets kind = MediaKind.Series; the same
     * ids appear again in the popular-series row.
     */
    private val seriesFeatured = listOf(
        HeroItem("shogun", "New Series", "SHOGUN",
            "A ship, a storm,\na country at war.", "2024 • Drama",
            listOf("2024", "18+", "Drama", "1 Season", "4K"),
            CatalogSection.Series, kind = MediaKind.Series),
        HeroItem("the-bear", "New Season", "THE BEAR",
            "Every second counts.", "2024 • Comedy",
            listOf("2024", "16+", "Comedy", "3 Seasons", "4K"),
            CatalogSection.Series, kind = MediaKind.Series),
        HeroItem("fallout", "New Series", "FALLOUT",
            "The world ended.\nThe story didn't.", "2024 • Sci-Fi",
            listOf("2024", "16+", "Sci-Fi", "1 Season", "4K", "Dolby Vision"),
            CatalogSection.Series, kind = MediaKind.Series),
    )

    /**
     * Every item passes kind = MediaKind.Series explicitly, matching the heroes above.
     */
    private val seriesRows: List<CatalogRow> = listOf(
        CatalogRow(
            "popular-series", "Popular Series",
            listOf(
                MediaItem("shogun", "Shogun", "2024 • Drama", kind = MediaKind.Series),
                MediaItem("the-bear", "The Bear", "2024 • Comedy", kind = MediaKind.Series),
                MediaItem("fallout", "Fallout", "2024 • Sci-Fi", kind = MediaKind.Series),
                MediaItem("severance", "Severance", "2022 • Thriller", kind = MediaKind.Series),
                MediaItem("the-crown", "The Crown", "2016 • Drama", kind = MediaKind.Series),
            ),
        ),
        CatalogRow(
            "crime-series", "Crime & Mystery",
            listOf(
                MediaItem("true-detective", "True Detective", "2014 • Crime", kind = MediaKind.Series),
                MediaItem("mindhunter", "Mindhunter", "2017 • Crime", kind = MediaKind.Series),
                MediaItem("sherlock", "Sherlock", "2010 • Mystery", kind = MediaKind.Series),
                MediaItem("broadchurch", "Broadchurch", "2013 • Crime", kind = MediaKind.Series),
            ),
        ),
    )

    /**
     * Channel numbers run 1 to 6 across both rows, and the subtitle holds only the genre word. A
     * search for "news" therefore matches all three news channels through the subtitle, even where
     * the title does not contain it.
     */
    private val liveRows: List<CatalogRow> = listOf(
        CatalogRow(
            "news", "News",
            listOf(
                MediaItem("news-24", "News 24", "News", kind = MediaKind.Live, channelNumber = 1),
                MediaItem("world-report", "World Report", "News", kind = MediaKind.Live, channelNumber = 2),
                MediaItem("business-now", "Business Now", "News", kind = MediaKind.Live, channelNumber = 3),
            ),
        ),
        CatalogRow(
            "sports", "Sports",
            listOf(
                MediaItem("sports-one", "Sports One", "Sports", kind = MediaKind.Live, channelNumber = 4),
                MediaItem("football-hd", "Football HD", "Sports", kind = MediaKind.Live, channelNumber = 5),
                MediaItem("motor-tv", "Motor TV", "Sports", kind = MediaKind.Live, channelNumber = 6),
            ),
        ),
    )

    /**
     * Built on first read and cached afterwards; `of`, featuredMix and searchAll all reach the
     * catalog through this property.
     */
    val movies by lazy { catalogOf(movieFeatured, rows) }

    /**
     * Like movies, built once on first access from the series heroes and rows.
     */
    val series by lazy { catalogOf(seriesFeatured, seriesRows) }

    // Live TV has no featured heroes, only rows.
    val liveTv by lazy { catalogOf(emptyList(), liveRows) }

    // Alternates movie and series heroes, capped at five.
    val featuredMix by lazy {
        val m = movies.featured
        val s = series.featured
        // With five movie heroes and three series heroes, the loop runs i = 0..4 and yields m0,
        // s0, m1, s1, m2, s2, m3, m4. take(5) keeps nightfall, shogun, dune-two, the-bear and
        // civil-war.
        buildList {
            for (i in 0 until maxOf(m.size, s.size)) {
                // getOrNull returns null once the shorter list runs out, so the longer list's
                // remaining heroes are appended unpaired instead of throwing.
                m.getOrNull(i)?.let { add(it) }
                s.getOrNull(i)?.let { add(it) }
            }
        }.take(5)
    }

    /**
     * The when has no else branch, so adding a CatalogSection entry stops this from compiling
     * until a catalog is mapped for it.
     */
    fun of(section: CatalogSection): Catalog = when (section) {
        CatalogSection.Movies -> movies
        CatalogSection.Series -> series
        CatalogSection.LiveTv -> liveTv
    }

    /** Full-catalog search: every title in every section. */
    fun searchAll(query: String): List<SearchHit> {
        // Trimming makes a whitespace-only query empty, so "   " returns no hits rather than
        // matching every title.
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // Hits are grouped by section in CatalogSection.entries order, then by row and item order.
        // distinctBy runs per section, so an id that appears in two sections yields two hits.
        // Heroes are not scanned, which means "Nightfall" finds nothing because it exists only as
        // a featured item.
        return CatalogSection.entries.flatMap { section ->
            of(section).rows.asSequence()
                .flatMap { it.items }
                .filter { it.matches(q) }
                .distinctBy { it.id }
                .map { SearchHit(it, section) }
                .toList()
        }
    }

    /**
     * This is a case-insensitive substring test on either field. For example, "sci" matches "2010
     * • Sci-Fi" in the subtitle, and "2024" matches every new release.
     */
    private fun MediaItem.matches(q: String) =
        title.contains(q, ignoreCase = true) || subtitle.contains(q, ignoreCase = true)

    /**
     * Categories mirror rows one-to-one, keeping the id, title and items, so a category shows
     * exactly what its row shows.
     */
    private fun catalogOf(featured: List<HeroItem>, rows: List<CatalogRow>) = Catalog(
        featured = featured,
        rows = rows,
        categories = rows.map { CatalogCategory(it.id, it.title, it.items) },
    )
}

package com.example.myapplication1.data.tmdb

import org.json.JSONObject

private const val TMDB_IMAGES = "https://image.tmdb.org/t/p/"
private const val TMDB_PROFILE_SIZE = "w185"

/** Projection of TMDB's cast array, one entry per person id, capped at [limit]. */
fun parseCast(json: JSONObject, limit: Int = 20): List<CastMember> {
    val arr = json.optJSONArray("cast") ?: return emptyList()
    return (0 until arr.length())
        .mapNotNull { arr.optJSONObject(it) }
        .mapNotNull { o ->
            val id = o.optInt("id").takeIf { it > 0 } ?: return@mapNotNull null
            val name = o.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            CastMember(
                id = id,
                name = name,
                character = o.optString("character").takeIf { it.isNotBlank() },
                photo = o.optString("profile_path").takeIf { it.isNotBlank() && it != "null" }
                    ?.let { TMDB_IMAGES + TMDB_PROFILE_SIZE + it },
            )
        }
        .distinctBy { it.id }
        .take(limit)
}

/** A person's acting credits (TMDB's `cast`), each with TMDB's `order` kept. */
fun parseCredits(json: JSONObject): List<PersonCredit> {
    val arr = json.optJSONArray("cast") ?: return emptyList()
    return (0 until arr.length())
        .mapNotNull { arr.optJSONObject(it) }
        .mapNotNull { o ->
            val id = o.optInt("id").takeIf { it > 0 } ?: return@mapNotNull null
            // Anything other than "tv", including a missing media_type, is read as a movie.
            val isSeries = o.optString("media_type") == "tv"
            val title = o.optString(if (isSeries) "name" else "title").takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            val dated = o.optString(if (isSeries) "first_air_date" else "release_date")
            val local = o.optString(if (isSeries) "original_name" else "original_title")
                .takeIf { it.isNotBlank() && it != title }
            PersonCredit(
                id = id,
                title = title,
                // kept only when it differs from the shown title
                originalTitle = local,
                isSeries = isSeries,
                year = dated.takeIf { it.length >= 4 }?.take(4),
                role = o.optString("character").takeIf { it.isNotBlank() },
                order = o.optInt("order", Int.MAX_VALUE),
            )
        }
}

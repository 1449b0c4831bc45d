package com.example.myapplication1.data.tmdb

/**
 * A named person on a title's cast list.
 *
 * [role] is the character or job, [photoUrl] an image URL.
 */
data class CastMember(
    val id: Int,
    val name: String,
    val role: String?,
    val photoUrl: String?,
    /**
     * The name as it is credited in the title's own language, used alongside
     * [name] when matching with [namesThePerson].
     */
    val originalName: String? = null,
)

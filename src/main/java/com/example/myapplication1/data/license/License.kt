/*
 * Holds a license's terms and decides whether it may be used and is still trusted at a given time.
 */
package com.example.myapplication1.data.license

data class License(
    val distributorId: String,
    val appName: String,
    val status: Status,
    val subscriptionEnd: String,
    val hosts: List<LicensedHost>,
    val colours: LicensedColours?,
    val downloadsAllowed: Boolean,
    val issuedAt: Long,
    val goodFor: Long,
) {
    /**
     * Only ACTIVE allows use, so EXPIRED, SUSPENDED and INVALID make trustedAt false whatever the
     * time.
     */
    val allowsUse: Boolean get() = status == Status.ACTIVE

    // Trusted only while active and within [issuedAt, issuedAt + goodFor].
    fun trustedAt(now: Long): Boolean =
        allowsUse && now <= issuedAt + goodFor && now >= issuedAt

    enum class Status { ACTIVE, EXPIRED, SUSPENDED, INVALID }
}

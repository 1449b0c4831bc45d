package com.example.myapplication1.data

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.Collections
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Parental controls: one code, a recovery code and a few locked categories.
 *
 *  * The PIN and the recovery code are kept only as hashes, sealed with
 *    [SecretBox] before they are written to the preferences.
 *  * The failed-attempt counter and the lockout are persisted, so they
 *    survive an app restart.
 *  * Until the catalog has been indexed, an item with no known group is
 *    treated as restricted.
 *  * Changing, disabling or clearing the app lock wants the code again.
 */
object ParentalControls {

    private const val PREFS = "mood_parental"
    private const val KEY_PIN = "pin"
    private const val KEY_RECOVERY = "recovery"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_APP_LOCK = "app_lock"
    private const val KEY_CATEGORIES = "categories"
    private const val KEY_FAILED = "failed"
    private const val KEY_LOCKED_UNTIL = "locked_until"

    private var prefs: SharedPreferences? = null

    /** The two credentials, opened into memory once at [bind]. */
    @Volatile private var pinRecord: String? = null
    @Volatile private var recoveryRecord: String? = null

    private val _state = MutableStateFlow(Parental())
    val state: StateFlow<Parental> = _state.asStateFlow()

    /** MediaItem.id values we restrict, by category or by explicit pick. */
    @Volatile private var restrictedIds: Set<String> = emptySet()

    fun bind(context: Context) {
        // The application context is kept so the store never holds on to an Activity.
        val store = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = store
        // Runs before the records are opened, so the reads below see the store as migrate leaves
        // it.
        SecretBox.migrate(store, PREFS)
        pinRecord = openRecord(store, KEY_PIN)
        recoveryRecord = openRecord(store, KEY_RECOVERY)
        // Must follow openRecord: read() takes hasPin from pinRecord, not from the stored
        // preference.
        _state.value = read(store)
    }

    /**
     * A credential we cannot open, or one that does not look like a hash, is
     * treated as *absent*: the user is asked to set one instead of being
     * checked against something that can never match.
     */
    private fun openRecord(store: SharedPreferences, key: String): String? =
        runCatching { SecretBox.open(store.getString(key, null)) }.getOrNull()?.takeIf { Hash.looksValid(it) }

    private fun read(prefs: SharedPreferences): Parental {
        val hasPin = pinRecord != null
        return Parental(
            // A control that is on without a code is a lock with no key.
            enabled = hasPin && prefs.getBoolean(KEY_ENABLED, false),
            appLock = hasPin && prefs.getBoolean(KEY_APP_LOCK, false),
            hasPin = hasPin,
            lockedCategories = runCatching {
                // Categories are stored joined by newlines (see setCategoryLocked). A value stored
                // under another type throws, and runCatching turns that into an empty set.
                prefs.getString(KEY_CATEGORIES, null).orEmpty()
                    .split('\n').filter { it.isNotBlank() }.toSet()
            }.getOrDefault(emptySet()),
            failedAttempts = runCatching { prefs.getInt(KEY_FAILED, 0) }.getOrDefault(0),
            lockedOutUntilMs = runCatching { prefs.getLong(KEY_LOCKED_UNTIL, 0L) }.getOrDefault(0L),
        )
    }

    // --- PIN ---

    /**
     * Set the code, once. Returns the recovery code to show the user, or null
     * if a code is already set or [pin] is not well formed.
     */
    fun setPin(pin: String, now: Long = System.currentTimeMillis()): String? {
        // Once a code exists, the only ways to replace it are changePin and resetWithRecovery.
        if (_state.value.hasPin) return null               // changing needs the current code
        if (!isWellFormed(pin)) return null

        val recovery = newRecoveryCode()
        pinRecord = Hash.of(pin)
        recoveryRecord = Hash.of(recovery)

        // Before bind, prefs is null and only the in-memory state changes.
        prefs?.edit()
            ?.putString(KEY_PIN, SecretBox.seal(pinRecord!!))
            ?.putString(KEY_RECOVERY, SecretBox.seal(recoveryRecord!!))
            ?.putBoolean(KEY_ENABLED, true)
            ?.putInt(KEY_FAILED, 0)
            ?.putLong(KEY_LOCKED_UNTIL, 0L)
            ?.apply()

        // A fresh code opens the unlock window at once, so the user can pick categories without
        // typing it again.
        _state.value = _state.value.copy(
            enabled = true,
            hasPin = true,
            failedAttempts = 0,
            lockedOutUntilMs = 0L,
            unlockedUntilMs = now + UNLOCK_MS,
        )
        return recovery
    }

    /** Four to eight digits. */
    fun isWellFormed(pin: String): Boolean =
        pin.length in PIN_MIN..PIN_MAX && pin.all(Char::isDigit)

    fun verify(pin: String, now: Long = System.currentTimeMillis()): Verdict {
        val current = _state.value
        // During a lockout nothing is compared or counted, so guesses made then do not extend it.
        if (current.lockedOutUntilMs > now) return Verdict.LockedOut(current.lockedOutUntilMs)

        val stored = storedHash(KEY_PIN) ?: return Verdict.NoPin
        if (Hash.matches(pin, stored)) {
            persistAttempts(failed = 0, lockedUntil = 0L)
            // A success opens the controls for UNLOCK_MS, e.g. now + 300,000 ms.
            _state.value = _state.value.copy(failedAttempts = 0, lockedOutUntilMs = 0L, unlockedUntilMs = now + UNLOCK_MS)
            return Verdict.Ok
        }

        // The counter is shared with resetWithRecovery, so mixing PIN and recovery guesses gives
        // no extra tries.
        val failed = current.failedAttempts + 1
        if (failed < MAX_ATTEMPTS) {
            // current.lockedOutUntilMs is at most now here, so this keeps an expired lockout and
            // starts no new one.
            persistAttempts(failed = failed, lockedUntil = current.lockedOutUntilMs)
            _state.value = _state.value.copy(failedAttempts = failed)
            // After the first wrong code this is Wrong(4); the fifth wrong code locks out instead.
            return Verdict.Wrong(MAX_ATTEMPTS - failed)
        }

        // Double the wait on every burst, but cap it.
        val burst = current.lockoutRounds
        val wait = FIRST_LOCKOUT_MS shl burst.coerceAtMost(LOCKOUT_SHIFT_CAP)
        val lockedUntil = now + wait.coerceAtMost(MAX_LOCKOUT_MS)
        persistAttempts(failed = 0, lockedUntil = lockedUntil)
        _state.value = _state.value.copy(failedAttempts = 0, lockedOutUntilMs = lockedUntil, lockoutRounds = burst + 1)
        return Verdict.LockedOut(lockedUntil)
    }

    /** Changing needs the current code — otherwise the control is worth nothing. */
    fun changePin(current: String, next: String, now: Long = System.currentTimeMillis()): Verdict {
        if (!isWellFormed(next)) return Verdict.Malformed
        val outcome = verify(current, now)
        // verify has already counted a failure or opened the unlock window, so its verdict is
        // passed on unchanged.
        if (outcome != Verdict.Ok) return outcome
        pinRecord = Hash.of(next)
        prefs?.edit()?.putString(KEY_PIN, SecretBox.seal(pinRecord!!))?.apply()
        return Verdict.Ok
    }

    /** Turning it off wants the code too, or it is an off switch for the child. */
    fun disable(pin: String, now: Long = System.currentTimeMillis()): Verdict {
        val outcome = verify(pin, now)
        if (outcome == Verdict.Ok) {
            prefs?.edit()?.putBoolean(KEY_ENABLED, false)?.apply()
            _state.value = _state.value.copy(enabled = false)
        }
        return outcome
    }

    fun enable(pin: String, now: Long = System.currentTimeMillis()): Verdict {
        val outcome = verify(pin, now)
        if (outcome == Verdict.Ok) enableUnlocked()
        return outcome
    }

    fun setAppLock(on: Boolean) {
        // With no code the app lock stays off, matching read(), which reports it off whenever
        // there is no PIN.
        if (!_state.value.hasPin) return
        prefs?.edit()?.putBoolean(KEY_APP_LOCK, on)?.apply()
        _state.value = _state.value.copy(appLock = on)
        if (!on) AppLock.release()
    }

    fun clearAppLock(pin: String, now: Long = System.currentTimeMillis()): Verdict {
        val outcome = verify(pin, now)
        if (outcome is Verdict.Ok) setAppLock(false)
        return outcome
    }

    /** Turn the control back on after a verify, without asking for the code again. */
    fun enableUnlocked() {
        if (!_state.value.hasPin) return       // still refuses with no code
        prefs?.edit()?.putBoolean(KEY_ENABLED, true)?.apply()
        _state.value = _state.value.copy(enabled = true)
    }

    /**
     * Reset everything with the recovery code: the PIN, the recovery code and
     * the locked categories are cleared and the control is turned off, so the
     * next setup starts from a clean slate. A wrong code counts against the
     * same attempt counter and lockout as a wrong PIN.
     */
    fun resetWithRecovery(code: String, now: Long = System.currentTimeMillis()): Verdict {
        val current = _state.value
        if (current.lockedOutUntilMs > now) return Verdict.LockedOut(current.lockedOutUntilMs)

        val stored = storedHash(KEY_RECOVERY) ?: return Verdict.NoPin     // no PIN, no recovery code
        // The alphabet is upper case, so lower-case input and surrounding spaces still match.
        val spoken = code.trim().uppercase()
        if (!Hash.matches(spoken, stored)) {
            // A wrong recovery code is a wrong PIN for the counter's purposes:
            // otherwise the recovery path would be the way around the lockout.
            val failed = current.failedAttempts + 1
            if (failed < MAX_ATTEMPTS) {
                persistAttempts(failed = failed, lockedUntil = current.lockedOutUntilMs)
                _state.value = current.copy(failedAttempts = failed)
                return Verdict.Wrong(MAX_ATTEMPTS - failed)
            }
            val burst = current.lockoutRounds
            val wait = FIRST_LOCKOUT_MS shl burst.coerceAtMost(LOCKOUT_SHIFT_CAP)
            val lockedUntil = now + wait.coerceAtMost(MAX_LOCKOUT_MS)
            persistAttempts(failed = 0, lockedUntil = lockedUntil)
            _state.value = current.copy(failedAttempts = 0, lockedOutUntilMs = lockedUntil, lockoutRounds = burst + 1)
            return Verdict.LockedOut(lockedUntil)
        }

        // The in-memory records are dropped as well as the stored ones, so hasPin is false at
        // once, without waiting for the asynchronous apply.
        pinRecord = null; recoveryRecord = null
        prefs?.edit()
            ?.remove(KEY_PIN)?.remove(KEY_RECOVERY)
            ?.remove(KEY_CATEGORIES)
            ?.putBoolean(KEY_ENABLED, false)?.putBoolean(KEY_APP_LOCK, false)
            ?.putInt(KEY_FAILED, 0)?.putLong(KEY_LOCKED_UNTIL, 0L)
            ?.apply()
        // Going back to defaults also ends any unlock window and the lockout rounds.
        _state.value = Parental()
        restrictedIds = emptySet()
        return Verdict.Ok
    }

    /** Replace the recovery code. Needs the PIN: a fresh code must not be an escape hatch. */
    fun regenerateRecovery(pin: String, now: Long = System.currentTimeMillis()): String? {
        // Any verdict other than Ok, including a lockout, leaves the old recovery code in place.
        if (verify(pin, now) != Verdict.Ok) return null
        val code = newRecoveryCode()
        recoveryRecord = Hash.of(code)
        prefs?.edit()?.putString(KEY_RECOVERY, SecretBox.seal(recoveryRecord!!))?.apply()
        return code
    }

    /** Lock immediately. */
    fun relock() { _state.value = _state.value.copy(unlockedUntilMs = 0L) }

    /**
     * Only KEY_PIN selects the PIN. Every other key yields the recovery record.
     */
    private fun storedHash(key: String): String? = if (key == KEY_PIN) pinRecord else recoveryRecord

    private fun persistAttempts(failed: Int, lockedUntil: Long) {
        prefs?.edit()?.putInt(KEY_FAILED, failed)?.putLong(KEY_LOCKED_UNTIL, lockedUntil)?.apply()
    }

    // --- Categories ---

    fun setCategoryLocked(name: String, locked: Boolean) {
        val normalised = normalise(name)
        if (normalised.isEmpty()) return
        val current = _state.value.lockedCategories
        val next = if (locked) current + normalised else current - normalised
        // An unchanged set writes nothing and keeps the flagged ids and coverage.
        if (next == current) return
        prefs?.edit()?.putString(KEY_CATEGORIES, next.joinToString("\n"))?.apply()
        _state.value = _state.value.copy(lockedCategories = next)
        // The flagged id set changes with the categories; recompute after refresh.
        restrictedIds = emptySet()
        // Until sections are noted again, isIndexed is false and items with no group are
        // restricted.
        covered.clear()
    }

    fun isCategoryLocked(name: String): Boolean = normalise(name) in _state.value.lockedCategories

    /** Record the ids the catalog flagged as restricted. */
    fun addRestrictedIds(ids: Set<String>) {
        if (ids.isEmpty()) return
        // The read-modify-write on a volatile field is not atomic, and the lock keeps concurrent
        // adds from losing ids.
        synchronized(this) { restrictedIds = restrictedIds + ids }
    }

    /** Which (playlist, section) pairs the current id set actually covers. */
    private val covered: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /**
     * Note that a section has been fetched and flagged, so [isIndexed] can
     * answer without holding the bytes. Coverage is tracked per
     * (playlist, section) pair.
     */
    fun noteSectionIndexed(playlistId: String, section: CatalogSection) {
        covered += key(playlistId, section)
    }

    /**
     * True once every (playlist, section) pair the active playlists carry has
     * been noted. With nothing to cover, the catalog does not count as indexed.
     */
    internal fun isIndexed(): Boolean {
        val expected = expectedCoverage()
        // With no active playlists, expected is empty and the answer is false, so ungrouped items
        // stay restricted.
        return expected.isNotEmpty() && covered.containsAll(expected)
    }

    private fun expectedCoverage(): Set<String> =
        PlaylistStore.active
            .flatMap { playlist ->
                CatalogSection.entries.filter { playlist.carries(it) }.map { key(playlist.id, it) }
            }
            .toSet()

    /**
     * The playlist id and the section name joined by '@'.
     */
    private fun key(playlistId: String, section: CatalogSection) = "$playlistId@${section.name}"

    internal fun missingCoverage(): Set<String> = expectedCoverage() - covered

    internal fun restrictedIdCount(): Int = restrictedIds.size

    /**
     * `allows` for something known only by its id and, if at all, its group.
     *
     * An id restricts if we flagged it during a fetch or its group is a locked
     * category; with no group, it restricts until the catalog is indexed.
     */
    fun allowsId(id: String, group: String? = null, now: Long = System.currentTimeMillis()): Boolean {
        val current = _state.value
        // Everything is allowed while the control is off or within a successful verify's window.
        if (!current.enabled || current.isUnlocked(now)) return true
        return !restricted(id, group)
    }

    /**
     * A channel is restricted when an id flagged as restricted ends in its
     * live stream id, or otherwise by the same rule as an item of its group.
     */
    fun allowsChannel(request: PlaybackRequest, now: Long = System.currentTimeMillis()): Boolean {
        val current = _state.value
        if (!current.enabled || current.isUnlocked(now)) return true
        // No locked categories means nothing is restricted.
        val locked = _state.value.lockedCategories.isNotEmpty() &&
            (request.streamId?.let { id -> restrictedIds.any { it.endsWith("@live-$id") } } == true ||
                restricted(null, request.group))
        return !locked
    }

    private fun restricted(id: String?, group: String?): Boolean {
        // Without locked categories, even flagged ids are allowed.
        if (_state.value.lockedCategories.isEmpty()) return false
        if (id != null && id in restrictedIds) return true
        // The group is normalised the same way the stored categories are.
        return if (group != null) normalise(group) in _state.value.lockedCategories
        // With no group to go on, restrict until the catalog has been indexed.
        else !isIndexed()
    }

    /** Whether this item falls under a locked category or the flagged id set. */
    fun isRestricted(item: MediaItem): Boolean = restricted(item.id, item.group)

    fun allows(item: MediaItem, now: Long = System.currentTimeMillis()): Boolean {
        val current = _state.value
        if (!current.enabled) return true
        if (current.isUnlocked(now)) return true
        return !isRestricted(item)
    }

    private fun permits(now: Long, restricted: () -> Boolean): Boolean {
        val current = _state.value
        if (!current.enabled) return true
        if (current.isUnlocked(now)) return true
        return !restricted()
    }

    /** True while the gate should be shown for the whole list, not item by item. */
    fun listsLocked(now: Long = System.currentTimeMillis()): Boolean {
        val current = _state.value
        // The gate covers the whole list only while the control is on and no unlock window is
        // open.
        return current.enabled && !current.isUnlocked(now)
    }

    internal fun resetForTest() {
        pinRecord = null; recoveryRecord = null; restrictedIds = emptySet(); covered.clear()
        _state.value = Parental()
    }

    internal fun pinRecordForTest(): String? = pinRecord

    internal fun recoveryRecordForTest(): String? = recoveryRecord

    /**
     * "  Kids " and "kids" name the same category.
     */
    internal fun normalise(raw: String) = raw.trim().lowercase()

    /** 10 characters from a lookalike-free set: 32^10 combinations. */
    private fun newRecoveryCode(): String {
        // 32 symbols, 10 picks: 32^10 = 2^50, about 1.1 × 10^15 codes.
        val random = SecureRandom()
        return (1..RECOVERY_LENGTH).map { RECOVERY_ALPHABET[random.nextInt(RECOVERY_ALPHABET.length)] }.joinToString("")
    }

    // No 0/O or 1/I.
    private const val RECOVERY_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private const val RECOVERY_LENGTH = 10

    private const val PIN_MIN = 4
    private const val PIN_MAX = 8

    const val MAX_ATTEMPTS = 5
    const val FIRST_LOCKOUT_MS = 30_000L

    // How long a successful verify keeps the controls open.
    const val UNLOCK_MS = 5 * 60_000L

    const val MAX_LOCKOUT_MS = 30 * 60_000L
    /**
     * Kotlin uses only the low six bits of a Long shift count, so larger counts would wrap. 30,000
     * shl 16 is about 1.97 × 10^9, still well inside Long.
     */
    private const val LOCKOUT_SHIFT_CAP = 16

    /** The keys whose values are sealed with [SecretBox]. */
    val SEALED_KEYS = setOf(KEY_PIN, KEY_RECOVERY)
}

/*
 * Keeps the app's session state in one encrypted preferences file: the auth token, the worker and
 * tenant profile, the remembered login, the active campaign, tracking and alert settings, and the
 * last known coordinates. Each setter writes through its own editor with apply(), so getters see
 * the new value at once while the disk write finishes in the background. Getters fall back to
 * fixed defaults when an entry is missing, and clear() wipes everything except a remembered login.
 */
package es.lorvevio.buzoneo.data.security

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenStore(context: Context) {

    /**
     * Opens or creates the file under a keystore-held master key. Key names use deterministic
     * AES-256-SIV, so the same name always finds its entry. Values use AES-256-GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "ig1_secure_session",
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun token(): String? = prefs.getString(KEY_TOKEN, null)

    fun clear() {
        // Both remember-login values are read before the wipe, because clear() removes them along
        // with the token and profile data.
        val remembered = prefs.getBoolean(KEY_REMEMBER_LOGIN, false)
        val rememberedEmail = prefs.getString(KEY_REMEMBERED_EMAIL, null)
        prefs.edit().clear().apply()
        // The email is restored only together with a true flag. If the flag was set but the email
        // was blank, both are dropped, and rememberLogin() then returns false.
        if (remembered && !rememberedEmail.isNullOrBlank()) {
            prefs.edit()
                .putBoolean(KEY_REMEMBER_LOGIN, true)
                .putString(KEY_REMEMBERED_EMAIL, rememberedEmail)
                .apply()
        }
    }

    fun setRememberLogin(enabled: Boolean, email: String?) {
        prefs.edit()
            .putBoolean(KEY_REMEMBER_LOGIN, enabled)
            .putString(KEY_REMEMBERED_EMAIL, if (enabled) email?.trim().orEmpty() else "")
            .apply()
    }

    fun rememberLogin(): Boolean = prefs.getBoolean(KEY_REMEMBER_LOGIN, false)

    fun rememberedEmail(): String? =
        prefs.getString(KEY_REMEMBERED_EMAIL, null)?.takeIf { rememberLogin() && it.isNotBlank() }

    fun setWorkerName(name: String?) {
        prefs.edit().putString(KEY_WORKER_NAME, name).apply()
    }

    fun workerName(): String? = prefs.getString(KEY_WORKER_NAME, null)

    fun setWorkerRole(role: String?) {
        prefs.edit().putString(KEY_WORKER_ROLE, role).apply()
    }

    fun workerRole(): String? = prefs.getString(KEY_WORKER_ROLE, null)

    fun setTenantName(name: String?) {
        prefs.edit().putString(KEY_TENANT_NAME, name).apply()
    }

    fun tenantName(): String? = prefs.getString(KEY_TENANT_NAME, null)

    fun setActiveCampaign(campaignId: String?) {
        prefs.edit().putString(KEY_ACTIVE_CAMPAIGN, campaignId).apply()
    }

    fun activeCampaign(): String? = prefs.getString(KEY_ACTIVE_CAMPAIGN, null)

    fun setTrackingEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_TRACKING_ENABLED, enabled).apply()
    }

    fun isTrackingEnabled(): Boolean = prefs.getBoolean(KEY_TRACKING_ENABLED, false)

    fun setOutsideZoneSoundEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_OUTSIDE_ZONE_SOUND_ENABLED, enabled).apply()
    }

    fun isOutsideZoneSoundEnabled(): Boolean =
        prefs.getBoolean(KEY_OUTSIDE_ZONE_SOUND_ENABLED, true)

    fun setOutsideZoneAlertIntervalSeconds(seconds: Int) {
        prefs.edit().putInt(KEY_OUTSIDE_ZONE_ALERT_INTERVAL_SECONDS, seconds).apply()
    }

    fun outsideZoneAlertIntervalSeconds(): Int {
        // The setter accepts any Int, so the allowed choices are enforced here. A stored 20 or a
        // missing entry both yield 5, while 30 is returned unchanged.
        val seconds = prefs.getInt(KEY_OUTSIDE_ZONE_ALERT_INTERVAL_SECONDS, 5)
        return if (seconds in listOf(5, 10, 15, 30, 60)) seconds else 5
    }

    fun setQuickVolumeShortcutEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_QUICK_VOLUME_SHORTCUT_ENABLED, enabled).apply()
    }

    fun isQuickVolumeShortcutEnabled(): Boolean =
        prefs.getBoolean(KEY_QUICK_VOLUME_SHORTCUT_ENABLED, false)

    fun setLastLocation(latitude: Double, longitude: Double) {
        prefs.edit()
            .putString(KEY_LAST_LATITUDE, latitude.toString())
            .putString(KEY_LAST_LONGITUDE, longitude.toString())
            .apply()
    }

    /**
     * Returns null when no location was saved or the text does not parse as a number.
     */
    fun lastLatitude(): Double? = prefs.getString(KEY_LAST_LATITUDE, null)?.toDoubleOrNull()

    fun lastLongitude(): Double? = prefs.getString(KEY_LAST_LONGITUDE, null)?.toDoubleOrNull()

    /**
     * These are the stored entry names. Renaming one leaves values saved under the old name
     * unreachable.
     */
    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_WORKER_NAME = "worker_name"
        const val KEY_WORKER_ROLE = "worker_role"
        const val KEY_TENANT_NAME = "tenant_name"
        const val KEY_REMEMBER_LOGIN = "remember_login"
        const val KEY_REMEMBERED_EMAIL = "remembered_email"
        const val KEY_ACTIVE_CAMPAIGN = "active_campaign"
        const val KEY_TRACKING_ENABLED = "tracking_enabled"
        const val KEY_OUTSIDE_ZONE_SOUND_ENABLED = "outside_zone_sound_enabled"
        const val KEY_OUTSIDE_ZONE_ALERT_INTERVAL_SECONDS = "outside_zone_alert_interval_seconds"
        const val KEY_QUICK_VOLUME_SHORTCUT_ENABLED = "quick_volume_shortcut_enabled"
        const val KEY_LAST_LATITUDE = "last_latitude"
        const val KEY_LAST_LONGITUDE = "last_longitude"
    }
}

package es.lorvevio.buzoneo.host

import java.security.Security
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric runner for this app's tests and start command: installs the AndroidKeyStore
 * stand-in before any Application is created, so TokenStore runs through the real MasterKey and
 * EncryptedSharedPreferences.
 */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        init {
            if (Security.getProvider(AndroidKeyStoreStandIn.NAME) == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}

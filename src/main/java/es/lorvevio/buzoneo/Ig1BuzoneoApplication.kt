/*
 * Builds one repository when the process starts, wiring the API client and the Room database
 * around a single token store.
 */
package es.lorvevio.buzoneo

import android.app.Application
import es.lorvevio.buzoneo.data.local.Ig1Database
import es.lorvevio.buzoneo.data.remote.ApiClient
import es.lorvevio.buzoneo.data.security.TokenStore
import es.lorvevio.buzoneo.repository.BuzoneoRepository

class Ig1BuzoneoApplication : Application() {
    /**
     * Set only in onCreate, so reading it earlier throws.
     */
    lateinit var repository: BuzoneoRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // One instance goes to both the client and the repository.
        val tokenStore = TokenStore(this)
        repository = BuzoneoRepository(
            ApiClient.create(tokenStore),
            Ig1Database.get(this),
            tokenStore
        )
    }
}

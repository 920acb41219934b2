package es.lorvevio.buzoneo

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import es.lorvevio.buzoneo.data.local.Ig1Database
import es.lorvevio.buzoneo.host.BackendStub
import java.net.URI
import kotlin.concurrent.thread
import org.junit.rules.ExternalResource

/**
 * Runs the backend stand-in, freshly seeded, on the port of API_BASE_URL around each test. The
 * database is a process-wide singleton, so its queue is emptied too (off the main thread, as Room
 * requires).
 */
class BackendRule : ExternalResource() {
    override fun before() {
        thread { Ig1Database.get(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()
        // AndroidViewModelFactory keeps the first test's Application in a static; each test has its own.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        BackendStub.start(URI(BuildConfig.API_BASE_URL).port)
    }

    override fun after() = BackendStub.stop()
}

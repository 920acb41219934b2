/*
 * Checks the repository's session handling against BackendStub, which BackendRule restarts and
 * reseeds around each test after emptying the local database. Each test logs in through the
 * application's repository and then reads the session fields back, so the expected values come
 * from the accounts and campaigns BackendStub is seeded with. The last test makes no backend call:
 * it decodes JSON directly to show how MapWorkerDto reads loosely typed fields.
 */
package es.lorvevio.buzoneo.repository

import androidx.test.core.app.ApplicationProvider
import es.lorvevio.buzoneo.BackendRule
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.data.remote.MapWorkerDto
import es.lorvevio.buzoneo.host.HostRunner
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class RemoteSessionTest {
    @get:Rule val backend = BackendRule()
    /**
     * Taken from the test's own Application, so it is the same repository instance the app itself
     * uses.
     */
    private val repository = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>().repository

    @Test
    fun loginStoresTokenAndListsCampaigns() = runBlocking {
        repository.login("ana@acme.test", "buzon2024", rememberUser = false)
        assertTrue(repository.hasSession())
        // Only the campaigns with ids "7" and "8" come back for this account, in that order.
        assertEquals(listOf("7", "8"), repository.campaigns().map { it.id })
        assertEquals("Ana García", repository.workerName())
        assertEquals("worker", repository.workerRole())
        assertEquals("ACME Reparto", repository.tenantName())
    }

    @Test
    fun wrongPasswordShowsServerMessage() = runBlocking {
        // runCatching turns the failed login into a value, so the test can check that the server's
        // own message text is carried by the exception.
        val error = runCatching { repository.login("ana@acme.test", "otra", rememberUser = true) }.exceptionOrNull()
        assertEquals("Credenciales incorrectas.", error?.message)
        assertFalse(repository.hasSession())
    }

    @Test
    fun logoutClearsSessionButKeepsRememberedEmail() = runBlocking {
        repository.login("ana@acme.test", "buzon2024", rememberUser = true)
        repository.logout()
        assertFalse(repository.hasSession())
        // After logout the worker name falls back to a default, while the email and flag saved by
        // rememberUser = true survive.
        assertEquals("Repartidor", repository.workerName())
        assertEquals("ana@acme.test", repository.rememberedEmail())
        assertTrue(repository.rememberLogin())
    }

    @Test
    fun blankWorkerNameFallsBackToUserName() = runBlocking {
        // This account has no worker name of its own, so workerName() is expected to fall back to
        // the user's name.
        repository.login("luis@acme.test", "buzon2024", rememberUser = false)
        assertEquals("Luis Martín Pérez", repository.workerName())
    }

    @Test
    fun idsAndCountsReadAsStringOrNumber() {
        // The id arrives as a JSON number and battery_level as a string holding a decimal, yet
        // they must decode to the string "101" and the integer 87.
        val worker = Json.decodeFromString(MapWorkerDto.serializer(), """{"id": 101, "name": "Ana", "battery_level": "87.0"}""")
        assertEquals("101", worker.id)
        assertEquals(87, worker.batteryLevel)
    }
}

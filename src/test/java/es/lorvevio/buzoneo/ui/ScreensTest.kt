/*
 * Drives the screens through MainActivity as a user would, and checks each result both on screen
 * and in BackendStub or the repository. The helpers match text by substring, wait up to 10 s for
 * it, and reach menu sections by opening the ☰ menu and clicking an entry inside its dialog. Every
 * UI test begins with login, which launches a new activity and keeps the scenario for later
 * onActivity and lifecycle calls. The last two tests call isManagementRole and StartCampaignAction
 * directly, with no screen.
 */
package es.lorvevio.buzoneo.ui

import android.Manifest
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import es.lorvevio.buzoneo.BackendRule
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.data.remote.CampaignDto
import es.lorvevio.buzoneo.host.BackendStub
import es.lorvevio.buzoneo.host.HostRunner
import es.lorvevio.buzoneo.tracking.TrackingForegroundService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The screens as a user drives them, through MainActivity and its view model, against the backend stand-in. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ScreensTest {
    /**
     * order = 0 keeps the backend running for the whole life of the activity that the Compose rule
     * observes.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun nodes(text: String) = compose.onAllNodesWithText(text, substring = true)
    private fun see(text: String) = compose.waitUntil(10_000) { nodes(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Clicks the first match, because substring matching may find several nodes.
     */
    private fun click(text: String) = see(text).also { nodes(text).onFirst().performClick() }
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /**
     * The menu entries live in a dialog; restricting the match to dialog descendants avoids
     * clicking the same text on the screen behind it.
     */
    private fun tab(name: String) = click("☰").also { inDialog(name).performClick() }

    /**
     * State written outside composition (activity results, lifecycle observers) is applied by a
     * Compose dispatcher that only the JVM's first test drives under Robolectric; apply it here.
     */
    private fun applyOutsideWrites() = Snapshot.sendApplyNotifications()

    private fun login(email: String, password: String = "buzon2024", remember: Boolean = false) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Email").performTextReplacement(email)
        compose.onNodeWithText("Contraseña").performTextReplacement(password)
        // onNode requires exactly one match, so the remember switch must be the only toggleable
        // node on the login form.
        if (remember) compose.onNode(isToggleable()).performClick()
        click("Entrar")
    }

    @Test
    fun emptyPasswordShowsServerMessage() {
        // The empty password is still submitted, and the message that comes back is shown
        // unchanged.
        login("ana@acme.test", password = "")
        see("El email y la contraseña son obligatorios.")
    }

    @Test
    fun workerSeesCampaignsAndIsRememberedAfterLogout() {
        login("ana@acme.test", remember = true)
        see("worker · ACME Reparto")
        see("Ana García")
        see("Lavapiés")
        tab("Cuenta")
        click("Cerrar sesión")
        see("Entrar")
        // After logout the form is prefilled with the remembered email and the remember switch is
        // on.
        compose.onNodeWithText("Email").assert(hasText("ana@acme.test"))
        compose.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun managementGetsWebOnlyScreenAndSendsMeetingPoint() {
        login("marta@acme.test")
        see("la app móvil es solo para repartidores")
        // These counts come from the data BackendStub is seeded with.
        see("1 campañas activas · 2 usuarios · 0 alertas")
        compose.onNodeWithText("Latitud").performTextReplacement("40.4168")
        compose.onNodeWithText("Longitud").performTextReplacement("-3.7038")
        click("Enviar punto de encuentro")
        see("Punto de encuentro enviado.")
        click("Cerrar sesión")
        see("Entrar")
    }

    @Test
    fun startCampaignAfterReadingInstructionsThenFinish() {
        // Both permissions are granted up front so that starting the campaign can start the
        // tracking service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // Robolectric lays text out small; a large font makes the instructions overflow the dialog.
        RuntimeEnvironment.setFontScale(2f)
        login("ana@acme.test")
        click("Iniciar")
        // The confirm button stays disabled until the instructions have been scrolled to the end.
        inDialog("Desplaza hasta el final").assertIsNotEnabled()
        // Scrolls the dialog's scrollable node by a very large amount to reach the bottom in one
        // step.
        compose.onNode(hasScrollAction() and hasAnyAncestor(isDialog()))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100_000f) }
        inDialog("He leído todo").assertIsEnabled().performClick()
        see("Campaña en curso: Sol - Centro")
        see("Bloqueada")
        // Confirming starts campaign 7 on the server and starts TrackingForegroundService.
        assertEquals("active", BackendStub.campaignStatus("7"))
        assertEquals(TrackingForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Drops the stop that the first composition (tracking off) sent.
        generateSequence { shadowOf(app).nextStoppedService }.count()
        click("Finalizar")
        see("Sin reparto en curso")
        assertEquals("finished", BackendStub.campaignStatus("7"))
        assertEquals(TrackingForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun freeDeliveryOnAndOff() {
        login("ana@acme.test")
        click("Reparto libre")
        see("Reparto libre en curso")
        click("Detener reparto")
        see("Sin reparto en curso")
    }

    @Test
    fun photoReportWithNoteAsIncidentThenQueuedOffline() {
        // Installs a test WorkManager before the activity launches, so the report flow can use
        // WorkManager under Robolectric.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        login("ana@acme.test")
        see("Lavapiés")
        tab("Reporte")
        // A photo the camera reports but never writes is neither sent nor saved, and says so.
        click("Hacer foto")
        scenario.onActivity { activity ->
            activity.activityResultRegistry.dispatchResult(shadowOf(activity).nextStartedActivityForResult.requestCode, true)
        }
        applyOutsideWrites()
        click("Enviar reporte")
        see("No se pudo enviar el reporte")
        // The failed photo was not queued either.
        assertEquals(0, runBlocking { app.repository.pendingLocalCount() })
        click("Repetir foto")
        // The camera writes the JPEG to the uri it was given and reports success.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            // The output uri the app handed to the camera; its last segment names the file under
            // cacheDir/photos.
            val uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // A four-byte file is enough for the app to treat the photo as taken.
            File(activity.cacheDir, "photos/${uri.lastPathSegment}").writeBytes(byteArrayOf(-1, -40, -1, -39))
            activity.activityResultRegistry.dispatchResult(request.requestCode, true)
        }
        applyOutsideWrites()
        compose.onNodeWithText("Nota").performTextReplacement("Buzón roto")
        // The only toggleable node on this screen, which turns the report into an incident.
        compose.onNode(isToggleable()).performClick()
        click("Enviar reporte")
        see("Incidencia enviada correctamente.")
        assertEquals("Buzón roto", BackendStub.storedPhotos().single().note)
        assertEquals("Buzón roto", BackendStub.storedIncidents().single().request.description)
        tab("Fotos")
        see("Incidencia · Buzón roto · Ana García")
        // With the server stopped, the same report is saved locally as one pending item.
        BackendStub.stop()
        tab("Reporte")
        click("Enviar reporte")
        see("Sin conexión: reporte guardado")
        assertEquals(1, runBlocking { app.repository.pendingLocalCount() })
    }

    @Test
    fun alertSettingsKeptAfterRestart() {
        login("ana@acme.test")
        tab("Ajustes")
        // Turns off the only switch on the settings screen; the later assertIsOff shows that it
        // started on.
        compose.onNode(isToggleable()).performClick()
        click("30 s")
        scenario.close()
        // A new activity has to read the settings back from storage, not from the closed
        // activity's state.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        tab("Ajustes")
        compose.onNode(isToggleable()).assertIsOff()
        compose.onNodeWithText("30 s").assertIsSelected()
    }

    @Test
    fun acknowledgeMeetingPointFromManager() {
        // A meeting point created before login shows up on the work screen.
        BackendStub.createMeetingPoint(40.4168, -3.7038, message = "Café en Sol")
        login("ana@acme.test")
        see("Café en Sol")
        click("Confirmar")
        see("Recibido")
        // Only the acknowledgement of worker "101" is recorded.
        assertEquals(setOf("101"), BackendStub.meetingPointAcknowledgements())
    }

    @Test
    fun permissionsRefreshOnResume() {
        login("ana@acme.test")
        tab("Permisos")
        see("Cámara: pendiente")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Passing through STARTED back to RESUMED fires the resume observer, which reads the
        // permissions again.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        applyOutsideWrites()
        see("Cámara: concedido")
    }

    @Test
    fun onlyManagementRolesInAnyCaseAreWebOnly() {
        // Role matching ignores case, and neither "worker" nor null counts as a management role.
        assertTrue("Supervisor".isManagementRole() && "ADMIN".isManagementRole() && "owner".isManagementRole())
        assertFalse("worker".isManagementRole() || null.isManagementRole())
    }

    @Test
    fun campaignWithoutInstructionsStartsWithoutDialog() {
        val started = mutableListOf<String>()
        val pending = mutableStateOf<CampaignDto?>(null)
        // Takes a start callback and the state that holds the campaign waiting on its instructions
        // dialog.
        val action = StartCampaignAction({ started += it.id }, pending)
        // No instructions, so the campaign starts at once and pending stays unchanged.
        action(CampaignDto("9", "Sin guía"))
        // With instructions, the campaign does not start; it is put into pending for the dialog
        // instead.
        action(CampaignDto("8", "Con guía", instructions = "Lee"))
        assertEquals(listOf("9"), started)
        assertEquals("8", pending.value?.id)
    }
}

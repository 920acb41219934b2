package es.lorvevio.buzoneo.scratch

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import es.lorvevio.buzoneo.BackendRule
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.host.BackendStub
import es.lorvevio.buzoneo.host.HostRunner
import es.lorvevio.buzoneo.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(HostRunner::class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShotsScratchTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private fun nodes(t: String) = compose.onAllNodesWithText(t, substring = true)
    private fun see(t: String) = compose.waitUntil(10_000) { Snapshot.sendApplyNotifications(); nodes(t).fetchSemanticsNodes().isNotEmpty() }
    private fun click(t: String) = see(t).also { nodes(t).onFirst().performClick() }
    private fun tab(n: String) = click("☰").also { compose.onNode(hasText(n) and hasAnyAncestor(isDialog())).performClick() }

    private fun shot(name: String) {
        Snapshot.sendApplyNotifications(); compose.waitForIdle()
        val f = Class.forName("android.view.WindowManagerGlobal")
        val g = f.getMethod("getInstance").invoke(null)
        val views = f.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<View>
        views.forEachIndexed { i, v ->
            if (v.width == 0) return@forEachIndexed
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            File("/tmp/shots/$name-$i.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test fun shots() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        BackendStub.createMeetingPoint(40.4168, -3.7038, message = "Café en Sol a las 12:00")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Email").performTextReplacement("ana@acme.test")
        compose.onNodeWithText("Contraseña").performTextReplacement("mala")
        click("Entrar"); see("Credenciales"); shot("01-login-error")
        compose.onNodeWithText("Contraseña").performTextReplacement("buzon2024")
        click("Entrar"); see("Lavapiés"); shot("02-work")
        click("☰"); shot("03-menu"); compose.onNode(hasText("Campaña") and hasAnyAncestor(isDialog())).performClick()
        click("Iniciar"); shot("04-instructions")
        click("Cancelar")
        tab("Reporte"); shot("05-report")
        tab("Fotos"); shot("06-photos")
        tab("Ajustes"); shot("07-settings")
        tab("Encuentro"); shot("08-meeting")
        tab("Permisos"); shot("09-permissions")
        tab("Cuenta"); shot("10-account")
        tab("Campaña"); click("Reparto libre"); see("Reparto libre en curso"); shot("11-free")
        click("Detener reparto"); see("Sin reparto")
        tab("Cuenta"); click("Cerrar sesión"); see("Entrar")
        compose.onNodeWithText("Email").performTextReplacement("marta@acme.test")
        compose.onNodeWithText("Contraseña").performTextReplacement("buzon2024")
        click("Entrar"); see("campañas activas"); shot("12-management")
    }
}

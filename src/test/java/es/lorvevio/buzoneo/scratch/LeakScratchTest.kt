package es.lorvevio.buzoneo.scratch

import androidx.test.core.app.ApplicationProvider
import es.lorvevio.buzoneo.data.security.TokenStore
import es.lorvevio.buzoneo.host.HostRunner
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters

@RunWith(HostRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LeakScratchTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    @Test fun a() {
        println("SCRATCH A dir=" + app.dataDir + " prefs=" + app.getSharedPreferences("ig1_secure_session", 0).all.size)
        TokenStore(app).setRememberLogin(true, "x@y")
        println("SCRATCH A after prefs=" + app.getSharedPreferences("ig1_secure_session", 0).all.size)
    }
    @Test fun b() {
        println("SCRATCH B dir=" + app.dataDir + " prefs=" + app.getSharedPreferences("ig1_secure_session", 0).all.size + " email=" + TokenStore(app).rememberedEmail())
        println("SCRATCH B files=" + java.io.File(app.dataDir, "shared_prefs").list()?.toList())
    }
}

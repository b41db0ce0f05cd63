package fensavo.yagofacil.com.tracking_runner

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun transmiteEnPrimerPlanoYNoEnviaSinCredenciales() {
        shadowOf(app)
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val service = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1).get()

        val notificacion = shadowOf(service).lastForegroundNotification
        assertEquals("FensaVo_GPS", notificacion.channelId)
        assertEquals("FensaVo GPS Activo", shadowOf(notificacion).contentTitle)

        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER))
        ShadowLooper.idleMainLooper()
        assertTrue(esperarLog("Envío cancelado"))
    }
}

/** Waits up to five seconds for a log line that a worker thread writes. */
fun esperarLog(texto: String): Boolean {
    repeat(50) {
        if (ShadowLog.getLogs().any { it.msg.contains(texto) }) return true
        Thread.sleep(100)
    }
    return false
}

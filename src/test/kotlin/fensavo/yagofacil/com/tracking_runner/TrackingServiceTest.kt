/*
 * Starts TrackingService directly, with location granted and no saved cédula or PIN, checks its
 * foreground notification, then feeds one GPS fix and waits until a log line shows the send was
 * cancelled.
 */
package fensavo.yagofacil.com.tracking_runner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    @Test
    fun transmiteEnPrimerPlanoYNoEnviaSinCredenciales() {
        // The location client throws SecurityException unless fine or coarse location is granted.
        concederUbicacion()
        val service = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1).get()

        val notificacion = shadowOf(service).lastForegroundNotification
        assertEquals("FensaVo_GPS", notificacion.channelId)
        assertEquals("FensaVo GPS Activo", shadowOf(notificacion).contentTitle)

        simularPosicion(-0.18, -78.47)
        // esperar gives up after ten seconds and returns false, so a missing log line fails here
        // rather than hanging.
        assertTrue(esperar { ShadowLog.getLogs().any { it.msg.contains("Envío cancelado") } })
    }
}

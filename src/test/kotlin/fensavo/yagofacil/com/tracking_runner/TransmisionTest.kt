/*
 * Runs the check-in, position sending and stop flows of MainActivity and TrackingService against
 * ServidorCarrera, which records each runner's latest position by id. JUnit makes a new instance
 * for every test, so every test gets its own server, started when the instance is constructed and
 * stopped in cerrar, after @Before has granted location and opened the activity. iniciar fills the
 * form and waits for the request to finish; transmitir builds on it and starts the service from
 * the intent the activity issued, since Robolectric only records that intent. The expectations
 * rely on cédula 1712345678 with PIN 4321 being runner 7 on the server.
 */
package fensavo.yagofacil.com.tracking_runner

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import servidor.Posicion
import servidor.ServidorCarrera

/** The jobs that talk to the race server, here the stand-in from stubs/. */
@RunWith(RobolectricTestRunner::class)
class TransmisionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The name has to match the preferences the activity writes, because the tests compare their
     * entire contents.
     */
    private val sesion = app.getSharedPreferences("SesionUsuario", Context.MODE_PRIVATE)
    private val servidor = ServidorCarrera()
    private lateinit var activity: MainActivity
    /**
     * The order matches the PIN's digits, with index 0 going to pin_1.
     */
    private val pines = listOf(R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4)

    private fun <T : View> vista(id: Int) = activity.findViewById<T>(id)

    @Before
    fun abrir() {
        concederUbicacion()
        activity = abrirLanzador() as MainActivity
    }

    @After
    fun cerrar() = servidor.close()

    /** Types the cédula and PIN, taps "Iniciar" and returns the toast once the button is back. */
    private fun iniciar(cedula: String, pin: String): String? {
        // Without the reset, an attempt that shows no toast would return the previous attempt's
        // text.
        ShadowToast.reset()
        vista<EditText>(R.id.txt_cedula_login).setText(cedula)
        // A short PIN leaves the remaining boxes empty, so "432" fills three boxes and leaves
        // pin_4 blank.
        pines.forEachIndexed { i, id -> vista<EditText>(id).setText(pin.getOrNull(i)?.toString() ?: "") }
        vista<Button>(R.id.btn_iniciar_gps).performClick()
        // When the form is rejected locally the button is still enabled, so the wait ends on the
        // first check; if it never comes back within ten seconds, the test fails.
        assertTrue(esperar { vista<Button>(R.id.btn_iniciar_gps).isEnabled })
        return ShadowToast.getTextOfLatestToast()
    }

    /** Starts a transmission as runner 7, and the service that the app asked for. */
    private fun transmitir(): ServiceController<TrackingService> {
        assertEquals("¡Transmisión iniciada!", iniciar("1712345678", "4321"))
        // The activity's start request is only recorded, so the recorded intent, with whatever
        // extras it carries, is given to a real service controller.
        val intent = shadowOf(app).nextStartedService
        assertEquals(TrackingService::class.java.name, intent.component!!.className)
        // The controller is returned rather than the service so that a test can destroy the
        // service later.
        return Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun cargaElLogo() {
        val logo = vista<ImageView>(R.id.img_logo)
        // The logo is fetched from the server, so its bitmap appears only after a worker thread
        // has loaded it.
        assertTrue(esperar { logo.drawable != null })
        assertEquals(64, (logo.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun rechazaLosDatosQueNoSirven() {
        // The first two cases are rejected before any request is made: an empty cédula, and a PIN
        // with a blank fourth box.
        assertEquals("Ingresa Cédula y tu PIN de 4 dígitos", iniciar("", "4321"))
        assertEquals("Ingresa Cédula y tu PIN de 4 dígitos", iniciar("1712345678", "432"))
        // The server answers with status "error", and the toast shows its message field.
        assertEquals("PIN incorrecto", iniciar("1712345678", "1111"))
        assertEquals("Iniciar", vista<Button>(R.id.btn_iniciar_gps).text.toString())
        // Without the handler, the server answers 404.
        servidor.https.removeContext("/tracking/actualizar_ubicacion2.php")
        assertEquals("Error de comunicación: 404", iniciar("1712345678", "4321"))
        // A 200 answer that is not JSON gets a different message than a failed status.
        servidor.https.createContext("/tracking/actualizar_ubicacion2.php") {
            servidor.responder(it, 200, "text/html", "<html>Error</html>".toByteArray())
        }
        assertEquals("Error de comunicación: respuesta no válida", iniciar("1712345678", "4321"))
        // Closing the server has to come last, since the cases before it need it running.
        servidor.close()
        assertEquals("Sin conexión. Verifica tu internet.", iniciar("1712345678", "4321"))
        // None of the failed attempts may leave a session behind or a position on the server.
        assertTrue(sesion.all.isEmpty())
        assertTrue(servidor.posiciones.isEmpty())
    }

    @Test
    fun iniciaLaTransmision() {
        val servicio = transmitir().get()
        // The comparison is exact, so any extra key the activity stores fails it; id_atleta is the
        // value the server returned at check-in.
        assertEquals(mapOf("cedula" to "1712345678", "pin" to "4321", "id_atleta" to 7, "is_tracking" to true), sesion.all)
        assertNotNull(shadowOf(servicio).lastForegroundNotification)
        assertEquals(View.VISIBLE, vista<View>(R.id.lyt_pantalla_transmitiendo).visibility)
        assertEquals("Detener", vista<Button>(R.id.btn_iniciar_gps).text.toString())
    }

    @Test
    fun enviaCadaPosicion() {
        transmitir()
        simularPosicion(-0.18, -78.47)
        // The host is part of the equality, so the fix must be posted to api.example with exactly
        // these coordinates; esperar polls because the post happens off the main thread.
        assertTrue(esperar { servidor.posiciones[7] == Posicion("api.example", -0.18, -78.47) })
    }

    @Test
    fun detieneLaTransmision() {
        val servicio = transmitir()
        // Tapping "Detener" only records a stop request, so the test destroys the service itself.
        vista<Button>(R.id.btn_iniciar_gps).performClick()
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        servicio.destroy()
        // Check-in already stored a position, so the map is emptied to detect only sends made
        // after the stop.
        servidor.posiciones.clear()
        simularPosicion(-0.18, -78.47)
        // An absence cannot be polled for, so the test waits a fixed second for any late send to
        // arrive.
        Thread.sleep(1000)
        assertTrue(servidor.posiciones.isEmpty())

        // Stopping is expected to wipe the whole session and to clear the cédula and all four PIN
        // boxes.
        assertTrue(sesion.all.isEmpty())
        assertEquals("Transmisión detenida", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, vista<View>(R.id.lyt_formulario_login).visibility)
        assertEquals("Iniciar", vista<Button>(R.id.btn_iniciar_gps).text.toString())
        assertTrue((pines + R.id.txt_cedula_login).all { vista<EditText>(it).text.isEmpty() })
    }
}

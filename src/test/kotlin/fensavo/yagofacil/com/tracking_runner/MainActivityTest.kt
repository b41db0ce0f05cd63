/*
 * Checks MainActivity's screens, dialogs and permission requests under Robolectric, with no server
 * involved. Each test opens the manifest's launcher activity through abrir and then reads views,
 * the latest dialog, the latest toast, logs, requested permissions and started intents from
 * Robolectric's shadows. Dialog buttons go through pulsar so that their listeners have run before
 * anything is asserted. Anything a test writes to the "SesionUsuario" preferences has to be
 * committed before abrir, because the activity decides at start-up which layout to show.
 */
package fensavo.yagofacil.com.tracking_runner

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Its order is the one the activity is expected to request in, and it is the array handed back
     * in the results below.
     */
    private val ubicacion = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * The class check makes a change of launcher activity fail here with a clear message rather
     * than as a cast error later.
     */
    private fun abrir(): MainActivity {
        val activity = abrirLanzador()
        assertEquals(MainActivity::class.java, activity.javaClass)
        return activity as MainActivity
    }

    /**
     * The cast throws if no dialog has been shown, or if the latest one is not the appcompat
     * AlertDialog, so a wrong expectation fails at this point.
     */
    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps a dialog's button; its listener runs once the main looper has the message. */
    private fun pulsar(dialogo: AlertDialog, boton: Int) {
        dialogo.getButton(boton).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun abreElFormulario() {
        // With no saved session, the login form shows, the button reads "Iniciar" and no "Error al
        // iniciar" line has been logged.
        val activity = abrir()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lyt_formulario_login).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lyt_pantalla_transmitiendo).visibility)
        assertEquals("Iniciar", activity.findViewById<Button>(R.id.btn_iniciar_gps).text.toString())
        // isShown holds only when the view and every ancestor are visible, so a hidden parent
        // layout would also fail this.
        assertTrue(activity.findViewById<View>(R.id.btn_compartir_whatsapp).isShown)
        assertFalse(ShadowLog.getLogs().any { it.msg.contains("Error al iniciar") })
    }

    @Test
    fun pideLosPermisosDeUbicacion() {
        val activity = abrir()
        // With no location permission the activity opens with an explanation dialog, and declining
        // it only shows a toast.
        pulsar(dialogo(), AlertDialog.BUTTON_NEGATIVE)
        assertEquals("La app requiere permisos GPS para funcionar", ShadowToast.getTextOfLatestToast())

        // Without permissions the main button brings the explanation back; Aceptar asks for both.
        activity.findViewById<Button>(R.id.btn_iniciar_gps).performClick()
        pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE)
        // Robolectric records the request without showing a system dialog, so the test delivers
        // the answers itself below.
        val pedido = shadowOf(activity).lastRequestedPermission
        assertEquals(1000, pedido.requestCode)
        assertEquals(ubicacion.toList(), pedido.requestedPermissions.toList())

        activity.onRequestPermissionsResult(1000, ubicacion, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("Permisos de GPS denegados. No podrás transmitir.", ShadowToast.getTextOfLatestToast())

        // The grant goes into the shadow first so that any permission check the activity makes
        // while handling the result agrees with the granted codes passed to it.
        concederUbicacion()
        activity.onRequestPermissionsResult(1000, ubicacion, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals("Permiso de GPS concedido", ShadowToast.getTextOfLatestToast())
        // A second dialog follows, and its Aceptar asks only for background location, under its
        // own request code.
        pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE)
        val segundoPlano = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, segundoPlano.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), segundoPlano.requestedPermissions.toList())
    }

    @Test
    fun elPinSaltaDeCasilla() {
        val activity = abrir()
        val pin1 = activity.findViewById<EditText>(R.id.pin_1)
        val pin2 = activity.findViewById<EditText>(R.id.pin_2)
        pin1.setText("1")
        assertTrue(pin2.hasFocus())
        // pin_2 is given a digit so that clear() deletes one, as a backspace would, which should
        // send focus back to pin_1.
        pin2.setText("2")
        pin2.text.clear()
        assertTrue(pin1.hasFocus())
    }

    @Test
    fun reabreTransmitiendo() {
        // commit writes synchronously, so the flag is there before onCreate reads it.
        app.getSharedPreferences("SesionUsuario", Context.MODE_PRIVATE).edit().putBoolean("is_tracking", true).commit()
        val activity = abrir()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lyt_pantalla_transmitiendo).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lyt_formulario_login).visibility)
        assertEquals("Detener", activity.findViewById<Button>(R.id.btn_iniciar_gps).text.toString())
        // On this path no dialog appears, even though no location permission was granted.
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun compartePorWhatsApp() {
        val activity = abrir()
        // Each call clicks the share button and pops the next started activity, so each call
        // checks a fresh intent built at click time.
        fun textoCompartido(): String {
            activity.findViewById<View>(R.id.btn_compartir_whatsapp).performClick()
            val uri = shadowOf(activity).nextStartedActivity.data!!
            assertEquals("api.whatsapp.com", uri.host)
            return uri.getQueryParameter("text")!!
        }
        assertTrue(textoCompartido().endsWith("https://carrera.example/tracking/ver_todos.php"))
        // The runner id is read when the button is tapped, so storing it after the activity opened
        // still changes the shared link to that runner's page.
        app.getSharedPreferences("SesionUsuario", Context.MODE_PRIVATE).edit().putInt("id_atleta", 7).commit()
        assertTrue(textoCompartido().endsWith("https://carrera.example/tracking/ver.php?id=7"))
    }
}

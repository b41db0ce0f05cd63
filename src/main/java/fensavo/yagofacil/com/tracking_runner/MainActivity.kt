/*
 * Shows a login form with an ID field and four PIN boxes. Once the server accepts those
 * credentials, it starts TrackingService as a foreground service, saves the session in the
 * "SesionUsuario" preferences and switches to the transmitting layout. The same button later stops
 * the service and wipes those preferences; the `transmitiendo` flag, restored from the
 * "is_tracking" preference in onCreate, decides which of the two branches a click takes. The logo
 * download and the credential check run on plain threads and hand their results back through
 * runOnUiThread, because views may only be touched on the main thread. Location permission is
 * checked at startup and on every start or stop click, and an explanatory dialog always comes
 * before the system prompt.
 */
package fensavo.yagofacil.com.tracking_runner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.IOException
import java.net.URL

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * A single button both starts and stops; its label moves between "Iniciar", "Validando..." and
     * "Detener" as the flow advances.
     */
    internal lateinit var btnGps: Button
    private lateinit var txtCedula: EditText
    private lateinit var btnCompartir: TextView

    private lateinit var lytFormulario: LinearLayout
    private lateinit var lytTransmitiendo: LinearLayout

    private lateinit var pin1: EditText
    private lateinit var pin2: EditText
    private lateinit var pin3: EditText
    private lateinit var pin4: EditText

    /**
     * Kept in step with the visible layout; only mostrarInterfazTransmitiendo writes it.
     */
    private var transmitiendo = false
    /**
     * One client instance is reused by every validation call, so OkHttp can share its connection
     * pool between them.
     */
    private val client = OkHttpClient()
    /**
     * Matched in onRequestPermissionsResult; the background-location request uses 1001, which that
     * check does not match.
     */
    private val LOCATION_PERMISSION_REQ_CODE = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception during setup is logged at the bottom of onCreate instead of being thrown.
        try {
            setContentView(R.layout.activity_main)

            // 1. Identificar componentes
            btnGps = findViewById(R.id.btn_iniciar_gps)
            txtCedula = findViewById(R.id.txt_cedula_login)
            btnCompartir = findViewById(R.id.btn_compartir_whatsapp)

            val imgLogo = findViewById<ImageView>(R.id.img_logo)
            lytFormulario = findViewById(R.id.lyt_formulario_login)
            lytTransmitiendo = findViewById(R.id.lyt_pantalla_transmitiendo)

            pin1 = findViewById(R.id.pin_1)
            pin2 = findViewById(R.id.pin_2)
            pin3 = findViewById(R.id.pin_3)
            pin4 = findViewById(R.id.pin_4)

            // Holds the keys "cedula", "pin", "id_atleta" and "is_tracking"; a stop click wipes
            // them all.
            val sharedPreferences = getSharedPreferences("SesionUsuario", MODE_PRIVATE)

            // 2. Carga de imagen web en segundo plano
            Thread {
                // The download runs off the main thread because Android forbids network access on
                // it.
                try {
                    val url = URL("https://carrera.example/tracking/icono-512.png")
                    val connection = url.openConnection()
                    connection.doInput = true
                    connection.connect()
                    // `use` closes the stream after decoding; if the data cannot be decoded, the
                    // bitmap is null and the image is cleared.
                    val bitmap = connection.getInputStream().use { input -> BitmapFactory.decodeStream(input) }
                    runOnUiThread {
                        imgLogo.setImageBitmap(bitmap)
                    }
                } catch (e: Exception) {
                    Log.e("CarreraVivaError", "Error al cargar logo: ${e.message}")
                }
            }.start()

            // 3. Conexión de saltos automáticos de PIN
            configurarAutoSalto(pin1, pin2, null)
            configurarAutoSalto(pin2, pin3, pin1)
            configurarAutoSalto(pin3, pin4, pin2)
            configurarAutoSalto(pin4, null, pin3)

            // 4. Lógica del botón WhatsApp
            btnCompartir.setOnClickListener {
                try {
                    // The default 0 means no session is saved, so the generic map is shared; for
                    // example, a stored id of 42 gives ver.php?id=42.
                    val idAtletaGuardado = sharedPreferences.getInt("id_atleta", 0)
                    val urlMapa = if (idAtletaGuardado > 0) {
                        "https://carrera.example/tracking/ver.php?id=$idAtletaGuardado"
                    } else {
                        "https://carrera.example/tracking/ver_todos.php"
                    }
                    val mensaje = "¡Sigue mi carrera en vivo en el mapa en tiempo real aquí! 🏃‍♂️💨\n\n$urlMapa"
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Uri.encode percent-encodes the newlines and emoji so the whole message fits
                    // in the text query parameter.
                    intent.data = Uri.parse("https://api.whatsapp.com/send?text=${Uri.encode(mensaje)}")
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "No se pudo abrir WhatsApp", Toast.LENGTH_SHORT).show()
                }
            }

            // 5. Lógica del botón GPS Maestro
            btnGps.setOnClickListener {
                // Rechecked on every click because the user can revoke the permission in system
                // settings at any time.
                if (!verificarPermisosUbicacion()) {
                    solicitarPermisosConExplicacion()
                    return@setOnClickListener
                }

                val serviceIntent = Intent(this, TrackingService::class.java)

                if (!transmitiendo) {
                    val cedulaTexto = txtCedula.text.toString().trim()
                    // The boxes are joined in order; for example, "1", "2", "" and "4" give "124",
                    // whose length of 3 is rejected below.
                    val pinTexto = "${pin1.text}${pin2.text}${pin3.text}${pin4.text}".trim()

                    if (cedulaTexto.isEmpty() || pinTexto.length < 4) {
                        Toast.makeText(this, "Ingresa Cédula y tu PIN de 4 dígitos", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    // Disabling the button keeps a second request from starting while one is in
                    // flight; the callback re-enables it on both success and failure.
                    btnGps.isEnabled = false
                    btnGps.text = "Validando..."
                    ocultarTeclado()

                    validarCredencialesEnServidor(cedulaTexto, pinTexto) { exito, idAtleta, mensajeError ->
                        runOnUiThread {
                            btnGps.isEnabled = true
                            if (exito && idAtleta != null) {
                                val editor = sharedPreferences.edit()
                                editor.putString("cedula", cedulaTexto)
                                editor.putString("pin", pinTexto)
                                editor.putInt("id_atleta", idAtleta)
                                // With "is_tracking" set to true, onCreate can reopen straight
                                // into the transmitting layout after the activity is recreated.
                                editor.putBoolean("is_tracking", true)
                                editor.apply()

                                // ContextCompat calls startForegroundService on API 26 and above,
                                // and plain startService on older versions.
                                ContextCompat.startForegroundService(this, serviceIntent)
                                mostrarInterfazTransmitiendo(true)
                                Toast.makeText(this, "¡Transmisión iniciada!", Toast.LENGTH_SHORT).show()
                            } else {
                                btnGps.text = "Iniciar"
                                Toast.makeText(this, mensajeError ?: "Datos incorrectos", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                } else {
                    stopService(serviceIntent)
                    // clear() also drops "id_atleta", so afterwards the share button falls back to
                    // the page showing everyone.
                    sharedPreferences.edit().clear().apply()
                    txtCedula.text.clear()
                    pin1.text.clear()
                    pin2.text.clear()
                    pin3.text.clear()
                    pin4.text.clear()
                    ocultarTeclado()
                    mostrarInterfazTransmitiendo(false)
                    Toast.makeText(this, "Transmisión detenida", Toast.LENGTH_SHORT).show()
                }
            }

            // Restores the layout that matches the saved session; only when no session is active
            // is the user asked for permissions right away.
            val estaTransmitiendoAlAbrir = sharedPreferences.getBoolean("is_tracking", false)
            if (estaTransmitiendoAlAbrir) {
                mostrarInterfazTransmitiendo(true)
            } else {
                if (!verificarPermisosUbicacion()) {
                    solicitarPermisosConExplicacion()
                }
            }

        } catch (e: Exception) {
            Log.e("CarreraVivaError", "Error al iniciar: ${e.message}", e)
        }
    }

    /**
     * Returns true only when fine and coarse location are both granted.
     */
    private fun verificarPermisosUbicacion(): Boolean {
        val fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        return fineLocation == PackageManager.PERMISSION_GRANTED && coarseLocation == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the user must pick a button;
     * "Aceptar" triggers the system request, and its answer comes back in
     * onRequestPermissionsResult.
     */
    private fun solicitarPermisosConExplicacion() {
        AlertDialog.Builder(this)
            .setTitle("Permiso de Ubicación Necesario")
            .setMessage("CarreraViva Tracking recopila datos de localización para transmitir tu ruta en vivo y permitir que tus familiares te sigan en el mapa en tiempo real, incluso cuando la aplicación está minimizada o con la pantalla bloqueada.")
            .setPositiveButton("Aceptar") { _, _ ->
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    LOCATION_PERMISSION_REQ_CODE
                )
            }
            .setNegativeButton("Cancelar") { dialog, _ ->
                dialog.dismiss()
                Toast.makeText(this, "La app requiere permisos GPS para funcionar", Toast.LENGTH_LONG).show()
            }
            .setCancelable(false)
            .show()
    }

    @Deprecated("Deprecated in Java", ReplaceWith("super.onRequestPermissionsResult(requestCode, permissions, grantResults)"))
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQ_CODE) {
            // Only the first result, for fine location, is examined, because it was listed first
            // in the request array.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permiso de GPS concedido", Toast.LENGTH_SHORT).show()

                // Background location became a separate permission in API 29 (Q), and it is only
                // asked for after foreground access has been granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val backgroundLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    if (backgroundLocation != PackageManager.PERMISSION_GRANTED) {
                        AlertDialog.Builder(this)
                            .setTitle("Permitir en Segundo Plano")
                            .setMessage("Para asegurar que el GPS no se corte cuando guardes el celular en tu bolsillo, por favor selecciona la opción 'Permitir todo el tiempo' en la siguiente pantalla de ajustes.")
                            .setPositiveButton("Configurar") { _, _ ->
                                ActivityCompat.requestPermissions(
                                    this,
                                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                    1001
                                )
                            }
                            .show()
                    }
                }
            } else {
                Toast.makeText(this, "Permisos de GPS denegados. No podrás transmitir.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The callback is invoked from the worker thread, once per completed request: on success, on a
     * non-2xx HTTP code, on a reply that is not JSON, or on an IOException.
     */
    private fun validarCredencialesEnServidor(cedula: String, pin: String, callback: (Boolean, Int?, String?) -> Unit) {
        // Credentials are checked by posting them with zero coordinates to the location-update
        // endpoint; the "status" field in the reply decides the outcome.
        Thread {
            try {
                val url = "https://carrera.example/tracking/actualizar_ubicacion2.php"
                val mediaType = "application/json; charset=utf-8".toMediaType()

                // Se arma con JSONObject para que la cédula y el PIN queden escapados
                val jsonInput = JSONObject()
                    .put("cedula", cedula)
                    .put("pin", pin)
                    .put("latitud", 0.0)
                    .put("longitud", 0.0)
                    .toString()

                val body = jsonInput.toRequestBody(mediaType)
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()

                // execute() blocks, which is acceptable on this worker thread; `use` closes the
                // response on every path.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // An empty body makes JSONObject throw a JSONException, which ends in the
                        // "respuesta no válida" message.
                        val responseBody = response.body?.string() ?: ""
                        val jsonResponse = JSONObject(responseBody)
                        val status = jsonResponse.optString("status")
                        if (status == "success") {
                            // If "id_atleta" is missing, a success still passes 0; onCreate's
                            // share button then treats 0 as having no athlete.
                            val idAtleta = jsonResponse.optInt("id_atleta", 0)
                            callback(true, idAtleta, null)
                        } else {
                            val message = jsonResponse.optString("message", "Datos incorrectos")
                            callback(false, null, message)
                        }
                    } else {
                        // For example, an HTTP 500 reply produces "Error de comunicación: 500".
                        callback(false, null, "Error de comunicación: ${response.code}")
                    }
                }
            } catch (e: IOException) {
                Log.e("CarreraViva", "Error de red al validar: ${e.message}")
                callback(false, null, "Sin conexión. Verifica tu internet.")
            } catch (e: JSONException) {
                callback(false, null, "Error de comunicación: respuesta no válida")
            }
        }.start()
    }

    private fun ocultarTeclado() {
        // When no view has focus, currentFocus is null and nothing is hidden.
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * This is the only place that changes the flag, so the flag and the visible layout cannot
     * drift apart.
     */
    internal fun mostrarInterfazTransmitiendo(activa: Boolean) {
        if (activa) {
            lytFormulario.visibility = View.GONE
            lytTransmitiendo.visibility = View.VISIBLE
            btnGps.text = "Detener"
            transmitiendo = true
        } else {
            lytFormulario.visibility = View.VISIBLE
            lytTransmitiendo.visibility = View.GONE
            btnGps.text = "Iniciar"
            transmitiendo = false
            // Moves focus back to the ID field, ready for the next login.
            txtCedula.requestFocus()
        }
    }

    /**
     * Focus moves forward when a box holds exactly one character and moves back when a box becomes
     * empty; for example, deleting the digit in pin3 focuses pin2. Clearing the PINs on stop fires
     * these watchers as well, before mostrarInterfazTransmitiendo(false) puts focus on the ID
     * field.
     */
    private fun configurarAutoSalto(actual: EditText, siguiente: EditText?, anterior: EditText?) {
        actual.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null && s.length == 1) { siguiente?.requestFocus() }
            }
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length == 0) { anterior?.requestFocus() }
            }
        })
    }
}

/*
 * Runs as a foreground service that requests high-accuracy location fixes and posts each one, with
 * the stored cedula and PIN, as JSON to a tracking endpoint. onCreate builds the notification
 * channel and the location subscription, onStartCommand promotes the service to the foreground,
 * and onDestroy removes the subscription. Fixes arrive on the main looper, and each is handed to a
 * new background thread for the blocking HTTP call. A shared volatile flag, cleared in onDestroy,
 * is rechecked at each stage so late callbacks and running threads stop sending.
 */
package fensavo.yagofacil.com.tracking_runner

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class TrackingService : Service() {
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private val CHANNEL_ID = "FensaVo_GPS"
    private val client = OkHttpClient()

    /**
     * The flag is written on the main thread and read from sender threads, and volatile makes the
     * cleared value visible to them.
     */
    @Volatile
    private var servicioActivo = true

    override fun onCreate() {
        super.onCreate()
        servicioActivo = true
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        crearCanalNotificacion()

        // Requests a fix about every 6000 ms but accepts them as often as every 4000 ms.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 6000L)
            .setMinUpdateIntervalMillis(4000L)
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Updates already queued on the main looper can still arrive after onDestroy, and
                // this check drops them.
                if (!servicioActivo) return

                // A result may batch several fixes, and each is sent separately, so three batched
                // fixes mean three POSTs.
                for (location in locationResult.locations) {
                    enviarAGoDaddy(location.latitude, location.longitude)
                }
            }
        }

        try {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        } catch (unlikely: SecurityException) {
            Log.e("FensaVo", "Pérdida de permisos GPS: $unlikely")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("FensaVo GPS Activo")
            .setContentText("Transmitiendo tu carrera en tiempo real...")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The channel already exists because onCreate runs before the first onStartCommand.
        // START_STICKY lets the system recreate the service after a kill, and the intent is never
        // read.
        startForeground(1, notification)
        return START_STICKY
    }

    private fun enviarAGoDaddy(lat: Double, lng: Double) {
        if (!servicioActivo) return

        // execute() blocks, so the call runs off the main looper that delivers callbacks.
        Thread {
            try {
                if (!servicioActivo) return@Thread

                val prefs = getSharedPreferences("SesionUsuario", Context.MODE_PRIVATE)

                // Utilizamos el operador Elvis (?:) para garantizar que jamás sea nulo en tiempo de compilación
                val cedulaReal = prefs.getString("cedula", "") ?: ""
                val pinReal = prefs.getString("pin", "") ?: ""

                // Missing keys fall back to the empty default, so without a stored session nothing
                // is sent.
                if (cedulaReal.isEmpty() || pinReal.isEmpty()) {
                    Log.w("FensaVo", "Envío cancelado: Cédula o PIN vacíos en SharedPreferences.")
                    return@Thread
                }

                val url = "https://api.example/tracking/actualizar_ubicacion2.php"
                val mediaType = "application/json; charset=utf-8".toMediaType()

                // quote escapes and wraps the strings, and coordinates go in as plain numbers, so
                // a latitude of -2.19 becomes "latitud": -2.19.
                val jsonBody = """
                    {
                        "cedula": ${JSONObject.quote(cedulaReal)},
                        "pin": ${JSONObject.quote(pinReal)},
                        "latitud": $lat,
                        "longitud": $lng
                    }
                """.trimIndent()

                val body = jsonBody.toRequestBody(mediaType)
                val request = Request.Builder().url(url).post(body).build()

                if (!servicioActivo) return@Thread

                // use closes the response, and only codes outside 200–299 are logged.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.e("FensaVo", "Error en servidor: ${response.code}")
                    }
                }
            } catch (e: IOException) {
                Log.e("FensaVo", "Error de red satelital: ${e.message}")
            }
        }.start()
    }

    private fun crearCanalNotificacion() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID, "Servicio de Rastreo FensaVo",
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * Returning null means the service can be started but not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The flag is cleared before the updates are removed, so sending stops even if removal
        // throws.
        servicioActivo = false
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback)
            Log.d("FensaVo", "Servicio destruido y GPS apagado con éxito.")
        } catch (e: Exception) {
            Log.e("FensaVo", "Error al remover updates de GPS: ${e.message}")
        }
        super.onDestroy()
    }
}

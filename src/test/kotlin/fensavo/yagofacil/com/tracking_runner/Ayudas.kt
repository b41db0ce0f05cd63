package fensavo.yagofacil.com.tracking_runner

import android.location.Location
import android.location.LocationManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Waits up to ten seconds for what a worker thread does, running the main looper meanwhile. */
fun esperar(condicion: () -> Boolean): Boolean {
    repeat(100) {
        ShadowLooper.idleMainLooper()
        if (condicion()) return true
        Thread.sleep(100)
    }
    return false
}

/** Feeds a GPS fix through Android's LocationManager, as the phone's GPS would. */
fun simularPosicion(latitud: Double, longitud: Double) {
    val fix = Location(LocationManager.GPS_PROVIDER)
    fix.latitude = latitud
    fix.longitude = longitud
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(fix)
    ShadowLooper.idleMainLooper()
}

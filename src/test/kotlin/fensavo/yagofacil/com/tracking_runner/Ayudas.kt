package fensavo.yagofacil.com.tracking_runner

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Opens the manifest's launcher activity, as the phone's launcher does. */
fun abrirLanzador(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val lanzador = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(lanzador, intent).setup().get()
}

/** Grants fine and coarse location, as the runner does in the permission dialog. */
fun concederUbicacion() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}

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

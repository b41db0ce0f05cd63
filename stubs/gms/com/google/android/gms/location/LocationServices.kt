// Stand-in for Google Play services' fused location provider (play-services-location), which works
// only through the Google Play services app on a device. It holds just the members TrackingService
// calls and hands on to Android's own LocationManager (GPS provider) on the given looper.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

/** The GPS provider is always high accuracy, so only the shortest interval between fixes is kept. */
class LocationRequest private constructor(val minUpdateIntervalMillis: Long) {
    class Builder(priority: Int, private var minUpdateIntervalMillis: Long) {
        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun build() = LocationRequest(minUpdateIntervalMillis)
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class FusedLocationProviderClient(private val context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val permisos = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (permisos.none { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            throw SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
        }
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, 0f, listener, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

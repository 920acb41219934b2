/*
 * Stand-in for Google Play services' fused location (com.google.android.gms.location), with only
 * the members that TrackingForegroundService calls. Play services and a GPS device don't run here:
 * this passes the fixes of Android's LocationManager GPS provider on to the LocationCallback, so
 * locations simulated through the host's LocationManager reach the service.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val minUpdateDistanceMeters: Float,
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }
        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, minUpdateDistanceMeters)
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        removeLocationUpdates(callback)
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        listeners[callback] = listener
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            request.minUpdateIntervalMillis,
            request.minUpdateDistanceMeters,
            listener,
            looper,
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }

    private companion object {
        // Each call site gets its own client, so the registrations are kept across clients.
        val listeners = mutableMapOf<LocationCallback, LocationListener>()
    }
}

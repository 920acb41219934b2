package es.lorvevio.buzoneo.ui

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import es.lorvevio.buzoneo.tracking.TrackingForegroundService

/**
 * Starts the tracking service; the service checks the session and permissions itself. A start
 * that Android refuses is logged instead of crashing the screen.
 */
fun startTrackingServiceSafely(context: Context) {
    runCatching { ContextCompat.startForegroundService(context, Intent(context, TrackingForegroundService::class.java)) }
        .onFailure { Log.e("IG1MainActivity", "No se pudo iniciar el servicio de tracking.", it) }
}

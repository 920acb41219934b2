package es.lorvevio.buzoneo.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * What the device grants the app now; read again on every resume.
 */
data class DevicePermissionState(
    val location: Boolean,
    val backgroundLocation: Boolean,
    val camera: Boolean,
    val notifications: Boolean,
    val batteryOptimizationIgnored: Boolean
) {
    constructor(context: Context) : this(
        context.granted(Manifest.permission.ACCESS_FINE_LOCATION),
        // Before Android 10 foreground location also covers the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) context.granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else context.granted(Manifest.permission.ACCESS_FINE_LOCATION),
        context.granted(Manifest.permission.CAMERA),
        NotificationManagerCompat.from(context).areNotificationsEnabled(),
        context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)
    )
}

private fun Context.granted(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

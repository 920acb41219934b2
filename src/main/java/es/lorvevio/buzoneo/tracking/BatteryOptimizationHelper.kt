package es.lorvevio.buzoneo.tracking

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object BatteryOptimizationHelper {
    /**
     * Asks the system to let this app run without battery optimisation.
     */
    fun openBatteryOptimizationRequest(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
        )
    }
}

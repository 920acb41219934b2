/*
 * Builds a lazy list item that shows DeviceAccountScreen and connects its actions to the caller's
 * permission launchers, to system settings screens and to the logout callback. The launchers and
 * the Context come from the caller, so they must already be registered when this item is composed.
 */
package es.lorvevio.buzoneo.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import es.lorvevio.buzoneo.data.remote.CampaignDto
import es.lorvevio.buzoneo.tracking.BatteryOptimizationHelper

internal class WorkScreenDeviceAccountItem(
    private val state: MainUiState,
    private val activeCampaign: CampaignDto?,
    private val permissionState: DevicePermissionState,
    private val basicPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val backgroundPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val onLogout: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            DeviceAccountScreen(
                state = state,
                activeCampaign = activeCampaign,
                permissionState = permissionState,
                onRequestBasicPermissions = {
                    val permissions = buildList {
                        // Fine and coarse location and camera go out together in one launch, and
                        // the launcher's result map reports each permission separately.
                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                        add(Manifest.permission.ACCESS_COARSE_LOCATION)
                        add(Manifest.permission.CAMERA)
                        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is
                        // added only on those versions.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            add(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                    basicPermissions.launch(permissions.toTypedArray())
                },
                onRequestBackgroundLocation = {
                    when {
                        // From API 30 the request dialog no longer offers background location, so
                        // the user is sent to the app settings page instead.
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> context.openAppSettings()
                        // On API 29 the background permission is requested directly; below 29 no
                        // branch matches, so the tap does nothing.
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                            backgroundPermission.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                },
                onRequestIgnoreBatteryOptimizations = {
                    BatteryOptimizationHelper.openBatteryOptimizationRequest(context)
                },
                onOpenNotificationSettings = {
                    context.openNotificationSettings()
                },
                onLogout = onLogout
            )
    }
}

/*
 * Builds a lazy list item that shows PermissionsScreen and routes its four actions to the caller's
 * launchers, the battery optimization request and system settings screens. The permission choices
 * match those of the device account item, but there is no logout action.
 */
package es.lorvevio.buzoneo.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import es.lorvevio.buzoneo.tracking.BatteryOptimizationHelper

internal class WorkScreenPermissionsItem(
    private val permissionState: DevicePermissionState,
    private val basicPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val backgroundPermission: ManagedActivityResultLauncher<String, Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            PermissionsScreen(
                permissionState = permissionState,
                onRequestBasicPermissions = {
                    val permissions = buildList {
                        // All basic permissions are asked in a single launch, so one result map
                        // comes back for the whole set.
                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                        add(Manifest.permission.ACCESS_COARSE_LOCATION)
                        add(Manifest.permission.CAMERA)
                        // Notifications need a runtime grant only on API 33 and later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            add(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                    basicPermissions.launch(permissions.toTypedArray())
                },
                onRequestBackgroundLocation = {
                    when {
                        // API 30 and later cannot show background location in the request dialog,
                        // so app settings open instead.
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> context.openAppSettings()
                        // API 29 asks directly; older versions match no branch, so nothing
                        // happens.
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                            backgroundPermission.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                },
                onRequestIgnoreBatteryOptimizations = {
                    BatteryOptimizationHelper.openBatteryOptimizationRequest(context)
                },
                onOpenNotificationSettings = {
                    context.openNotificationSettings()
                }
            )
        }
}

/*
 * Hosts the app's Compose UI and keeps the tracking foreground service in step with the view
 * model's state. Each state emission is collected into the composition. A change in the tracking
 * flag starts or stops the service, and the auth and role fields pick which screen is shown. Every
 * user action is passed back to MainViewModel as a callback.
 */
package es.lorvevio.buzoneo.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import es.lorvevio.buzoneo.tracking.TrackingForegroundService

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance outlives configuration changes such as
     * rotation and keeps the session and tracking state.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val state by viewModel.state.collectAsState()
                // Keyed on trackingEnabled, so this runs once at first composition and again only
                // when the flag flips. Other state updates do not restart or stop the service.
                LaunchedEffect(state.trackingEnabled) {
                    if (state.trackingEnabled) startTrackingServiceSafely(this@MainActivity)
                    else stopService(Intent(this@MainActivity, TrackingForegroundService::class.java))
                }
                Surface(modifier = Modifier.fillMaxSize(), color = Page) {
                    // Branch order matters: authentication is checked first, so the role is
                    // consulted only for a logged-in worker. Any non-management role falls through
                    // to WorkScreen.
                    when {
                        !state.isAuthenticated -> LoginScreen(state, viewModel::login)
                        state.workerRole.isManagementRole() -> ManagementWebOnlyScreen(state, viewModel::logout, viewModel::refreshSupervisorLive, viewModel::sendMeetingPoint)
                        else -> WorkScreen(
                            state = state,
                            onStart = { id -> Toast.makeText(this, "Campaña iniciada", Toast.LENGTH_SHORT).show(); viewModel.startCampaign(id) },
                            onFreeWork = { viewModel.startFreeTracking() },
                            onFinish = { id -> viewModel.finishCampaign(id) },
                            onStopTracking = { viewModel.stopTracking() },
                            onRefresh = viewModel::loadCampaigns,
                            onSelectCampaign = viewModel::selectCampaign,
                            onShowMap = viewModel::loadCampaignMap,
                            onShowFreeMap = viewModel::loadFreeMap,
                            onCloseMap = viewModel::closeMap,
                            onLogout = viewModel::logout,
                            onSendPhotoReport = viewModel::sendPhotoReport,
                            onAcknowledgeMeetingPoint = viewModel::acknowledgeMeetingPoint,
                            onOutsideZoneSoundChanged = viewModel::setOutsideZoneSoundEnabled,
                            onOutsideZoneSoundIntervalChanged = viewModel::setOutsideZoneAlertIntervalSeconds
                        )
                    }
                }
            }
        }
    }
}

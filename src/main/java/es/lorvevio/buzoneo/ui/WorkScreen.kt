package es.lorvevio.buzoneo.ui

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import es.lorvevio.buzoneo.data.remote.CampaignDto

/**
 * The worker's screen: one section at a time, chosen in the tabs; notices and status show in all.
 */
@Composable
fun WorkScreen(
    state: MainUiState,
    onStart: (String) -> Unit,
    onFreeWork: () -> Unit,
    onFinish: (String) -> Unit,
    onStopTracking: () -> Unit,
    onRefresh: () -> Unit,
    onSelectCampaign: (String) -> Unit,
    onShowMap: (String) -> Unit,
    onShowFreeMap: () -> Unit,
    onCloseMap: () -> Unit,
    onLogout: () -> Unit,
    onSendPhotoReport: (Uri, String, Boolean) -> Unit,
    onAcknowledgeMeetingPoint: () -> Unit,
    onOutsideZoneSoundChanged: (Boolean) -> Unit,
    onOutsideZoneSoundIntervalChanged: (Int) -> Unit
) {
    val context = LocalContext.current
    val activity = context as? ComponentActivity
    val selectedTab = remember { mutableStateOf("Campaña") }
    val pendingInstructionCampaign = remember { mutableStateOf<CampaignDto?>(null) }
    val selectedImage = remember { mutableStateOf<Uri?>(null) }
    val reportNote = remember { mutableStateOf("") }
    val reportIncident = remember { mutableStateOf(false) }
    val quickCapture = remember { mutableStateOf(false) }
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    val permissionState = remember { mutableStateOf(DevicePermissionState(context)) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) selectedImage.value = cameraUri.value
    }
    val basicPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permissionState.value = DevicePermissionState(context)
    }
    val backgroundPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionState.value = DevicePermissionState(context)
    }
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) permissionState.value = DevicePermissionState(context)
        }
        activity?.lifecycle?.addObserver(observer)
        LifecycleObserverDisposable(activity, observer)
    }
    val activeCampaign = state.campaigns.firstOrNull { it.id == state.activeCampaignId }
    val openFreeMap = { selectedTab.value = "Mapa"; onShowFreeMap() }

    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { CardBlock(state.workerName) { Text(listOfNotNull(state.workerRole, state.tenantName).joinToString(" · "), color = Muted) } }
        item { with(WorkScreenTabsItem(selectedTab)) { invoke() } }
        state.error?.let { item { with(WorkScreenRedNoticeItem(it)) { invoke() } } }
        state.reportMessage?.let { item { with(WorkScreenGreenNoticeItem(it)) { invoke() } } }
        state.lastSyncMessage?.let { item { with(WorkScreenBlueNoticeItem(it)) { invoke() } } }
        item { with(WorkScreenCampaignStatusItem(state)) { invoke() } }
        when (selectedTab.value) {
            "Campaña" -> {
                state.meetingPoint?.let {
                    item { with(WorkScreenMeetingPointItem(it, openFreeMap, onAcknowledgeMeetingPoint)) { invoke() } }
                }
                item { with(ActionCardItem(state, onFreeWork, onStopTracking, openFreeMap, onRefresh)) { invoke() } }
                val campaigns = state.campaigns
                items(
                    campaigns.size,
                    key = ItemKeyAt({ it.id }, campaigns),
                    contentType = ItemContentTypeAt(NullContentType, campaigns)
                ) { index ->
                    with(
                        CampaignItem(
                            campaigns,
                            state,
                            { onSelectCampaign(it.id) },
                            { onStart(it.id) },
                            { onFinish(it.id) },
                            { onShowMap(it.id) },
                            pendingInstructionCampaign,
                            selectedTab
                        )
                    ) { invoke(index) }
                }
            }
            "Mapa" -> item { WorkScreenMapItem(state, onCloseMap, openFreeMap, onShowMap, activeCampaign)(this) }
            "Fotos" -> item { WorkScreenPhotoEvidenceItem(state, activeCampaign, onShowMap, openFreeMap)(this) }
            "Reporte" -> {
                item {
                    WorkScreenPhotoReportItem(
                        state, context, takePicture, onSendPhotoReport,
                        selectedImage, reportNote, reportIncident, quickCapture, cameraUri
                    )(this)
                }
                item { WorkScreenReportSummaryItem(state, activeCampaign)(this) }
            }
            "Ajustes" -> item { WorkScreenAlertSettingsItem(state, onOutsideZoneSoundChanged, onOutsideZoneSoundIntervalChanged)(this) }
            "Encuentro" -> item { WorkScreenMeetingPointScreenItem(state, openFreeMap, onAcknowledgeMeetingPoint)(this) }
            "Permisos" -> item {
                with(WorkScreenPermissionsItem(permissionState.value, basicPermissions, context, backgroundPermission)) { invoke() }
            }
            "Cuenta" -> item {
                with(
                    WorkScreenDeviceAccountItem(
                        state, activeCampaign, permissionState.value, basicPermissions, context, backgroundPermission, onLogout
                    )
                ) { invoke() }
            }
        }
    }

    pendingInstructionCampaign.value?.let { campaign ->
        // Confirming is allowed only once the instructions are scrolled to their end.
        val scroll = rememberScrollState()
        val canConfirm = !scroll.canScrollForward
        AlertDialog(
            onDismissRequest = { pendingInstructionCampaign.value = null },
            title = { Text(campaign.name) },
            text = { Text(campaign.instructions.orEmpty(), Modifier.heightIn(max = 280.dp).verticalScroll(scroll)) },
            confirmButton = {
                Button({ pendingInstructionCampaign.value = null; onStart(campaign.id) }, enabled = canConfirm) {
                    InstructionsConfirmText(canConfirm)
                }
            },
            dismissButton = { TextButton({ pendingInstructionCampaign.value = null }) { Text("Cancelar") } }
        )
    }
}

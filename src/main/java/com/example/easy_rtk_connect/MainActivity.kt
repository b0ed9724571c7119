/*
 * Hosts the four-step wizard and links it to RtkService. onCreate rebuilds every form field from
 * the "rtk_settings" preferences as Compose state and hands it, with the shared status and log
 * states, to MainScreenStepContent, which becomes the window's content. It then binds to the
 * service. Each time the binding connects, one collector coroutine appends every NMEA and RTCM
 * line to the log states and mirrors the status, so the screens recompose from those three states
 * alone. Runtime permissions are asked for at launch, and nothing waits for the answer.
 */
package com.example.easy_rtk_connect

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Null until the connected service first reports a status. It is written only by the collector
     * below.
     */
    private val rtkInfo = mutableStateOf<RtkStatusInfo?>(null)
    /**
     * Each emitted line is appended with a newline, and nothing in this class trims the text, so
     * it grows for as long as the binding lasts.
     */
    private val nmeaLogs = mutableStateOf("")
    private val rtcmLogs = mutableStateOf("")
    /**
     * Kept so that a reconnect or a disconnect can cancel the running collector before another one
     * starts.
     */
    private var collectJob: Job? = null

    // Bound without BIND_AUTO_CREATE, so the binding follows the service that Connect starts and End
    // stops instead of keeping it alive.
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = (binder as? RtkService.LocalBinder)?.getService() ?: return
            // Without this cancel, a rebind would leave two collectors running and every line
            // would be appended twice.
            collectJob?.cancel()
            // Unconfined: the flows keep only their latest line, so each line is taken as it is emitted.
            collectJob = lifecycleScope.launch(Dispatchers.Unconfined) {
                launch { service.nmeaFlow.collect { nmeaLogs.value += "$it\n" } }
                launch { service.rtcmFlow.collect { rtcmLogs.value += "$it\n" } }
                // The status is collected in the parent coroutine itself, so the job stays alive
                // together with its two child collectors until it is cancelled.
                service.rtkStatusInfo.collect { rtkInfo.value = it }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            collectJob?.cancel()
        }

        // A stopped service ends the binding; binding again waits for the next start.
        override fun onBindingDied(name: ComponentName?) {
            // The dead binding is dropped first, so the same connection object can be registered
            // again.
            unbindService(this)
            bindRtkService()
        }
    }

    private fun bindRtkService(): Boolean = bindService(Intent(this, RtkService::class.java), connection, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("rtk_settings", MODE_PRIVATE)
        // A key that is absent or holds null gives the default. On a fresh install, for example,
        // the port is "2101" and the RTS choice is "RTS2".
        fun saved(key: String, default: String = "") = mutableStateOf(prefs.getString(key, default) ?: default)
        val content = MainScreenStepContent(
            selectedGroup = mutableStateOf(null),
            selectedDeviceName = mutableStateOf(""),
            currentStep = mutableIntStateOf(1),
            selectedDeviceAddress = mutableStateOf(""),
            ngiiUserId = saved("last_ngii_user"),
            rts1Mount = saved("last_rts1_mount", "VRS-RTCM32"),
            rts2Mount = saved("last_rts2_mount", "VRS-RTCM32"),
            rts3Mount = saved("last_rts3_mount", "VRS-RTCM32"),
            selectedRts = saved("last_rts_choice", "RTS2"),
            myGpsUser = saved("last_mygps_user"),
            myGpsPass = saved("last_mygps_pass"),
            myGpsMount = saved("last_mygps_mount"),
            manualHost = saved("last_manual_host"),
            manualPort = saved("last_manual_port", "2101"),
            manualUser = saved("last_manual_user"),
            manualPass = saved("last_manual_pass"),
            manualMount = saved("last_manual_mount"),
            prefs = prefs,
            context = this,
            rtkInfo = rtkInfo,
            nmeaLogs = nmeaLogs,
            rtcmLogs = rtcmLogs
        )
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) { content() }
            }
        }
        bindRtkService()
        val permissions = buildList {
            if (Build.VERSION.SDK_INT >= 31) add(Manifest.permission.BLUETOOTH_CONNECT)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (permissions.isNotEmpty()) {
            // The launcher is registered inside onCreate because AndroidX rejects registration
            // once the activity has started. The empty callback ignores the result.
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}.launch(permissions.toTypedArray())
        }
    }

    override fun onDestroy() {
        // This only ends the binding. A service that was started keeps running until it is
        // stopped.
        unbindService(connection)
        super.onDestroy()
    }
}

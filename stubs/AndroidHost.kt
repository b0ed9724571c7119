// Stand-in for the part of Android that Robolectric leaves out: it grants the app's runtime permissions,
// creates, binds and starts RtkService as the app asks (startForegroundService), and destroys it when the
// app stops it, telling the app's bindings as Android does.
package com.example.easy_rtk_connect

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class AndroidHost {
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    private val component = ComponentName(RuntimeEnvironment.getApplication(), RtkService::class.java)
    var service: ServiceController<RtkService>? = null
        private set

    init {
        app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
    }

    /** The next intent the app started RtkService with; Robolectric lists the bare intents of bindService among them. */
    fun nextStartRequest(): Intent? = generateSequence { app.nextStartedService }.firstOrNull { it.extras != null }

    /** Carries out the stops and starts of RtkService that the app asked for since the last call. */
    fun serve() {
        if (app.nextStoppedService != null) service?.let {
            it.destroy()
            service = null
            app.setComponentNameAndServiceForBindService(component, null)
            app.boundServiceConnections.toList().forEach { c ->
                c.onServiceDisconnected(component)
                c.onBindingDied(component)
            }
        }
        val intent = nextStartRequest() ?: return
        // As on Android, the service is created and bound before its start command runs.
        val controller = Robolectric.buildService(RtkService::class.java, intent).create()
        val binder = controller.get().onBind(intent)
        app.setComponentNameAndServiceForBindService(component, binder)
        app.boundServiceConnections.toList().forEach { it.onServiceConnected(component, binder) }
        // A new RtkService is created for every start request, even while one runs, whereas
        // Android delivers a further onStartCommand to the running service.
        service = controller.startCommand(0, 1)
    }
}

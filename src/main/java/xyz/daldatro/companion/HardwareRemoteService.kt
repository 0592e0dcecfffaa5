package xyz.daldatro.companion

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class HardwareRemoteService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun reloadBindings(context: Context, descriptor: String) = Unit
    }
}

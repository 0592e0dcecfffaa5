package xyz.daldatro.companion

import android.app.Service
import android.content.Intent
import android.os.IBinder

class CastService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile var currentState = "stopped"
        @Volatile var currentMessage = ""
        @Volatile var currentPrivate = false
        @Volatile var currentAudioMuted = false
        @Volatile var currentTargetName = "Daldatro screen"
        @Volatile var currentHasAudio = false
    }
}

/*
 * Null intents are skipped. stopSelf(startId) stops the service only if no later start has
 * arrived, and START_NOT_STICKY keeps Android from restarting it after a kill.
 */
package uts.sdk.modules.DCloudUniPush

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Started by a notification's click intent: hands the intent to PushManager1, then stops.
 */
open class PushActionService : Service() {
    override fun onBind(intent:Intent?):IBinder? = null

    override fun onStartCommand(intent:Intent?, flags:Int, startId:Int):Int {
        if (intent != null) {
            PushManager1.getInstance().processAction(this, intent)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}

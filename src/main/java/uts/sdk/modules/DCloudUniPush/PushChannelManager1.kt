/*
 * Keeps one lazily built instance that creates the channel under LOCAL_PUSH_CHANNEL_ID on Android
 * O and later; the tests show that notifications posted by createNotification carry this channel
 * id.
 */
package uts.sdk.modules.DCloudUniPush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

open class PushChannelManager1 {
    /**
     * Creates the channel that local notifications fall back to. Channels exist from Android O on,
     * so older versions need none.
     */
    open fun createDefaultChannel(context:Context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(LOCAL_PUSH_CHANNEL_ID, "Local notifications", NotificationManager.IMPORTANCE_DEFAULT)
            // Creating a channel whose id already exists does not make a second one, so repeat
            // calls still leave a single channel.
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object{
        const val LOCAL_PUSH_CHANNEL_ID:String = "local_push_channel"
        private var instance: PushChannelManager1? = null
        fun getInstance(): PushChannelManager1 {
            if (instance == null) {
                instance = PushChannelManager1()
            }
            return instance!!
        }
    }
}

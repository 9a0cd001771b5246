/*
 * Runs the whole push flow under Robolectric and prints what happens instead of asserting: two
 * messages are stored and posted, the service handles a click on #1, and then the started activity
 * and the notifications left are printed.
 */
package uts.sdk.modules.DCloudUniPush

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the host app's part: registers a callback, posts two messages and clicks the first. */
@RunWith(RobolectricTestRunner::class)
class PushExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val push = PushManager1.getInstance()
        // Registered before the click so that sendEvent finds a callback and the event is printed
        // rather than the message being kept back.
        pushEventCallbacks.push { type, message -> println("event: $type ${message.toBundle().getString("title")}") }
        val first = PushMessage(Bundle().apply {
            putInt("nId", 1); putString("appid", "app1"); putString("title", "Sale"); putString("content", "Half price today")
            putString("payload", "{\"page\":\"sale\"}")
        })
        val second = PushMessage(Bundle().apply {
            putInt("nId", 2); putString("appid", "app2"); putString("title", "News"); putString("content", "A new version is out")
        })
        for (message in listOf(first, second)) {
            // Stored under its appid so that the click can find it again.
            push.addPushMessage(message.toBundle().getString("appid")!!, message)
            push.createNotification(context, message)
        }
        fun printPosted() = nm.activeNotifications.forEach {
            val extras = it.notification.extras
            println("  #${it.id} ${extras.getString(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        println("posted:")
        printPosted()
        // The intent wrapped by notification #1's content intent, which targets PushActionService.
        val click = shadowOf(shadowOf(nm).getNotification(1).contentIntent).savedIntent
        Robolectric.buildService(PushActionService::class.java, click).create().startCommand(0, 1)
        // The activity that processAction started, with the message's appid and payload among its
        // extras.
        val started = shadowOf(context).nextStartedActivity
        println("started: ${started.component!!.className}")
        started.extras!!.keySet().sorted().forEach { println("  $it = ${started.extras!!.get(it)}") }
        println("remaining:")
        // Only #2 should remain, as a click cancels just the clicked notification.
        printPosted()
    }
}

/*
 * Checks PushManager1 under Robolectric: posting, the click path through PushActionService into
 * the app's callbacks or the start activity, remove and clear actions, the per-app message store
 * and the pending queues. The manager is a singleton shared by all tests, so each test uses its
 * own appids and nIds. The After hook empties the global callback list so that a leftover callback
 * cannot change sendEvent's result in a later test.
 */
package uts.sdk.modules.DCloudUniPush

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import io.dcloud.uts.UTSArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PushManager1Test {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val push = PushManager1.getInstance()

    /**
     * Title and content come from nId, e.g. nId 14 gives "T14" and "C14"; an omitted payload is
     * stored as null, and each message gets a fresh uuid.
     */
    private fun message(appid: String, nId: Int, payload: String? = null) = PushMessage(Bundle().apply {
        putString("appid", appid); putInt("nId", nId); putString("title", "T$nId"); putString("content", "C$nId")
        putString("payload", payload)
    })

    /**
     * Null once the notification with that id is cancelled, or if it was never posted.
     */
    private fun posted(nId: Int): Notification? = shadowOf(nm).getNotification(nId)

    /**
     * Drains the queue of the given type through comsumeMessages; a second call returns an empty
     * list.
     */
    private fun pending(type: String = "click"): List<PushMessage> {
        val out = ArrayList<PushMessage>()
        push.comsumeMessages(type) { it.forEach { m -> out.add(m) } }
        return out
    }

    /** Posts the message, then runs the service that its content intent starts, as Android does. */
    private fun click(msg: PushMessage): Intent {
        push.createNotification(context, msg)
        val sent = shadowOf(posted(msg.toBundle().getInt("nId"))!!.contentIntent).savedIntent
        // Flags 0 and startId 1, as one start by the system would pass.
        Robolectric.buildService(PushActionService::class.java, sent).create().startCommand(0, 1)
        // nextStartedActivity returns and removes the activity that the service started.
        return shadowOf(context).nextStartedActivity
    }

    @After
    fun noCallbacks() {
        pushEventCallbacks = UTSArray()
    }

    @Test
    fun createNotificationPostsTheMessageUnderItsId() {
        val icon = File.createTempFile("icon", ".png")
        // A 3 by 2 bitmap, so a large icon of width 3 proves that the file under "icon" was
        // loaded.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon.outputStream())
        push.createNotification(context, PushMessage(Bundle().apply {
            putString("title", "Hello"); putString("content", "World"); putInt("nId", 7); putLong("when", 1234L)
            putString("sound", "system"); putString("icon", icon.path)
        }))
        val n = posted(7)!!
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("World", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(1234L, n.`when`)
        // Sound "system" turns on the default sound bit.
        assertTrue(n.defaults and Notification.DEFAULT_SOUND != 0)
        assertEquals(3, n.getLargeIcon().bitmap.width)
        assertEquals(PushChannelManager1.LOCAL_PUSH_CHANNEL_ID, n.channelId)
        assertNotNull(nm.getNotificationChannel(PushChannelManager1.LOCAL_PUSH_CHANNEL_ID))
        val sent = shadowOf(n.contentIntent)
        // The content intent starts the service, not an activity, and carries message fields such
        // as title as extras.
        assertTrue(sent.isService)
        assertEquals(PushActionService::class.java.name, sent.savedIntent.component!!.className)
        assertEquals("Hello", sent.savedIntent.getStringExtra("title"))
    }

    @Test
    fun clickSendsTheStoredMessageToTheAppAndOpensIt() {
        val events = ArrayList<Pair<String, PushMessage>>()
        pushEventCallbacks.push { type, m -> events.add(type to m) }
        val msg = message("clickApp", 11, "{\"k\":1}")
        push.addPushMessage("clickApp", msg)
        // A second notification that must survive the click.
        push.createNotification(context, message("clickApp", 12))
        val started = click(msg)
        // PushMessage has no equals, so this checks that the callback got the stored instance
        // itself.
        assertEquals(listOf("click" to msg), events)
        // A click removes the message from the store and cancels only its own notification.
        assertNull(push.findPushMessage("clickApp", msg.messageUUID))
        assertNull(posted(11))
        assertNotNull(posted(12))
        assertEquals("io.dcloud.PandoraEntry", started.component!!.className)
        assertEquals("clickApp", started.getStringExtra("appid"))
        assertEquals("{\"k\":1}", started.getStringExtra("__payload__"))
        // The app is started with the appid, the payload under "__payload__" and __start_from__
        // set to 3.
        assertEquals(3, started.getIntExtra("__start_from__", 0))
        // A delivered click leaves nothing queued.
        assertTrue(pending().isEmpty())
    }

    @Test
    fun clickOnAnAdOpensItsPageAndSendsNoEvent() {
        var sent = false
        pushEventCallbacks.push { _, _ -> sent = true }
        // A payload with "__adurl" makes the click open that URL in the started activity and skip
        // the callbacks.
        val msg = message("adApp", 13, "{\"__adurl\":\"https://example.com/ad\"}")
        push.addPushMessage("adApp", msg)
        val started = click(msg)
        assertTrue(started.getBooleanExtra("__start_first_web__", false))
        assertEquals("https://example.com/ad", started.getStringExtra("__first_web_url__"))
        assertFalse(sent)
        assertTrue(pending().isEmpty())
    }

    @Test
    fun clickOnAMessageNotStoredQueuesIt() {
        // The message was never stored and no callback is registered, so the click is queued; it
        // is compared by uuid and title, not by identity.
        val msg = message("unknownApp", 14)
        click(msg)
        val queued = pending().single()
        assertEquals(msg.messageUUID, queued.messageUUID)
        assertEquals("T14", queued.toBundle().getString("title"))
    }

    @Test
    fun removeCancelsThatNotificationOnly() {
        push.createNotification(context, message("removeApp", 21))
        push.createNotification(context, message("removeApp", 22))
        // Remove takes the notification id from the "id" extra.
        push.processAction(context, Intent("ACTION_TYPE_REMOVE").putExtra("id", 21))
        assertNull(posted(21))
        assertNotNull(posted(22))
    }

    @Test
    fun clearCancelsAllAndDropsThatAppsMessages() {
        val a = message("clearA", 31)
        val b = message("clearB", 32)
        push.addPushMessage("clearA", a)
        push.addPushMessage("clearB", b)
        push.createNotification(context, a)
        push.createNotification(context, b)
        // Clear cancels every notification, including clearB's, but drops stored messages only for
        // the appid in "_appId".
        push.processAction(context, Intent("ACTION_TYPE_CLEAR").putExtra("_appId", "clearA"))
        assertEquals(0, shadowOf(nm).size())
        assertNull(push.findPushMessage("clearA", a.messageUUID))
        assertSame(b, push.findPushMessage("clearB", b.messageUUID))
    }

    @Test
    fun storeFindsByUuidAndRemovesOneMessage() {
        val m1 = message("storeApp", 41)
        val m2 = message("storeApp", 42)
        val other = message("storeOther", 43)
        push.addPushMessage("storeApp", m1)
        push.addPushMessage("storeApp", m2)
        push.addPushMessage("storeOther", other)
        assertSame(m1, push.findPushMessage("storeApp", m1.messageUUID))
        // storeApp has messages of its own and does not find another app's uuid, while an appid
        // with none, such as storeNone, still finds it in storeOther.
        assertNull(push.findPushMessage("storeApp", other.messageUUID))
        assertSame(other, push.findPushMessage("storeNone", other.messageUUID))
        // Removal takes the message instance, not its uuid.
        push.removePushMessage("storeApp", m1)
        assertNull(push.findPushMessage("storeApp", m1.messageUUID))
        assertSame(m2, push.findPushMessage("storeApp", m2.messageUUID))
    }

    @Test
    fun pendingQueuesAreHandedOverAndEmptied() {
        val a = message("pendingApp", 51)
        val b = message("pendingApp", 52)
        push.addNeedExecClickMessage(a)
        push.addNeedExecClickMessage(b)
        // The click queue hands over only the last message added, b; the receive queue below keeps
        // both, in order.
        assertEquals(listOf(b), pending())
        assertTrue(pending().isEmpty())
        push.addNeedExecReceiveMessage(a)
        push.addNeedExecReceiveMessage(b)
        // An unknown type gets an empty list.
        assertTrue(pending("other").isEmpty())
        assertEquals(listOf(a, b), pending("receive"))
        assertTrue(pending("receive").isEmpty())
    }
}

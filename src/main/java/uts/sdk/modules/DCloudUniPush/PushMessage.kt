/*
 * Wraps a bundle as a push message with a fixed uuid, so a PushMessage built from another's
 * toBundle() output keeps the same messageUUID.
 */
package uts.sdk.modules.DCloudUniPush

import android.os.Bundle

import java.util.UUID

/**
 * A push message, kept as a copy of the bundle that it was built from ("title", "content", "nId",
 * "when", "appid", "icon", "sound", "category", "channelId", "uuid", "payload").
 */
open class PushMessage(bundle:Bundle) {
    private val mBundle:Bundle = Bundle(bundle)
    val mPayload:String? = bundle.getString("payload")
    // A bundle without a uuid gets a new one, so every stored message can be found by uuid.
    val messageUUID:String = bundle.getString("uuid") ?: UUID.randomUUID().toString()

    open fun toBundle():Bundle {
        val _bundle = Bundle(mBundle)
        // Written back because a generated uuid is not in mBundle.
        _bundle.putString("uuid", messageUUID)
        return _bundle
    }
}

/*
 * Delivers push events to the app's registered callbacks: sendEvent calls each one with the same
 * type and message, and returns false without calling anything when the list is empty.
 */
package uts.sdk.modules.DCloudUniPush

import io.dcloud.uts.UTSArray

// The callbacks that the app registers for push events ("click").
var pushEventCallbacks:UTSArray<(String,PushMessage)->Unit> = UTSArray<(String,PushMessage)->Unit>()

/**
 * Hands the event to every registered callback. False when none is registered, so the caller can
 * keep the message until the app asks for it.
 */
fun sendEvent(type:String,message:PushMessage):Boolean{
    if (pushEventCallbacks.length == 0) {
        return false
    }
    pushEventCallbacks.forEach { it(type, message) }
    return true
}

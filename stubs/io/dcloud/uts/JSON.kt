// Stands in for the host app's runtime (io.dcloud.uts), which no registry serves: JSON parsing, handed to org.json.
package io.dcloud.uts

import org.json.JSONException
import org.json.JSONObject

open class UTSJSONObject(private val json:JSONObject) {
    /** The string under key, or null where the key is absent. */
    open fun getString(key:String):String? = if (json.has(key)) json.getString(key) else null
}

object JSON {
    /** The parsed object, or null where text is not a JSON object. */
    fun parseObject(text:String):UTSJSONObject? = try {
        UTSJSONObject(JSONObject(text))
    } catch (e:JSONException) {
        null
    }
}

/*
 * Copies every key and value of the map into a new JSONObject.
 */
package com.heytap.nearx.track.adapter

import org.json.JSONObject

fun toJson(params: Map<String, String>): JSONObject {
    return JSONObject().apply {
        params.forEach {
            put(it.key, it.value)
        }
    }
}

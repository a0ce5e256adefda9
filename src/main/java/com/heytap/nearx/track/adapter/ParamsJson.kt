package com.heytap.nearx.track.adapter

import org.json.JSONObject

fun toJson(params: Map<String, String>): JSONObject {
    return JSONObject().apply {
        params.forEach {
            // Map values are non-null String, so the empty-string fallback never applies.
            put(it.key, it.value ?: "")
        }
    }
}

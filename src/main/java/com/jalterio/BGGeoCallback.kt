package com.jalterio

import org.json.JSONObject

/**
 * Callback interface for BGGeo operations.
 */
interface BGGeoCallback {
    /**
     * The result is nullable, so implementations must handle null.
     */
    fun success(result: JSONObject?)
    fun error(code: String, message: String)
}

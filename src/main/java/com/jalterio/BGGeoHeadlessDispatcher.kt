package com.jalterio

import android.content.Context
import org.json.JSONObject

/**
 * Dispatches a named event with its JSON payload in headless mode.
 */
internal fun interface BGGeoHeadlessDispatcher {
    /**
     * A single abstract method, so a lambda can serve as a dispatcher.
     */
    fun dispatch(context: Context, event: String, payload: JSONObject)
}

package com.jalterio

import android.content.Context
import android.widget.Toast

/**
 * Tells the user that the app's license is invalid, with the failure code.
 */
internal object BGGeoLicenseBanner {
    fun show(context: Context, code: String) {
        Toast.makeText(context, "Background geolocation: license invalid ($code)", Toast.LENGTH_LONG).show()
    }
}

/*
 * Checks startup from persisted state: values that an earlier session saved in preferences
 * (odometer, enabled and dormant flags, config) are expected to come back through init, and since
 * no licence is configured the engine reports LICENSE_MISSING and shows a toast with that code.
 */
package com.jalterio

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EngineStartTest {
    @get:Rule val engine = EngineRule()

    @Test
    fun initRestoresPersistedStateAndRefusesTheUnlicensedApp() {
        engine.prefs().edit().putFloat("odometer", 1234f).putBoolean("enabled", true).putBoolean("dormant", true)
            .putString("config", JSONObject().put("stopTimeout", 2).toString()).commit()
        engine.init()
        assertEquals(1234.0, BGGeoEngine.currentOdometer(), 0.0)
        assertTrue(BGGeoEngine.isEnabled)
        assertTrue(BGGeoEngine.isDormant)
        // The stopTimeout from the persisted config JSON shows up in the live settings map.
        assertEquals(2, BGGeoEngine.settings["stopTimeout"])
        assertEquals("LICENSE_MISSING", BGGeoEngine.licenseErrorCode())
        // The failure is also shown to the user, and the toast text carries the same code.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("LICENSE_MISSING"))
    }
}

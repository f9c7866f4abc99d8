package com.caldelia.brujulamejorada.data

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.TimeZone

class SolarMathTest {
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun minutes(time: String) = time.split(":").let { (h, m) -> h.toInt() * 60 + m.toInt() }

    @Test
    fun sunriseAndSunsetCentreOnLocalSolarNoon() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"))
        val sun = SolarMath.sunTimes(40.42, -3.70)!!
        // Solar noon at 3.70° W is 12:14.8 UTC, 13:14.8 an hour ahead of it.
        assertEquals(794.8, (minutes(sun.rise) + minutes(sun.set)) / 2.0, 1.0)
    }

    @Test
    fun declinationAtTheEquatorStaysWithinTheDipoleTilt() {
        // The dipole leans about 10° from the axis, so on the equator the needle turns no further.
        assertEquals(0f, SolarMath.declination(0.0, 0.0), 11f)
    }

    @Test
    fun noSunTimesInPolarDayOrNight() {
        assertNull(SolarMath.sunTimes(90.0, 0.0))
    }
}

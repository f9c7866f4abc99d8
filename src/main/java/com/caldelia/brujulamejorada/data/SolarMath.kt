package com.caldelia.brujulamejorada.data

import java.util.Calendar
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Minimal offline solar + declination math. No network required. */
object SolarMath {
    fun declination(lat: Double, lon: Double): Float {
        // Simplified dipole offset, based on decimal years since 2015
        val cal = Calendar.getInstance()
        // Decimal year, e.g. day 73 of 2025 gives about 2025.2, so t is about 10.2.
        val year = cal.get(Calendar.YEAR) + cal.get(Calendar.DAY_OF_YEAR) / 365.25
        val t = year - 2015.0
        val mu = 294.0 * t / 10.0 + 4652.7
        val latR = Math.toRadians(lat); val lonR = Math.toRadians(lon); val lR = Math.toRadians(0.115 * t + 81.3)
        // Tilted dipole: x (north) adds the axial term, about 29405 nT, to the equatorial term mu,
        // and y (east) is mu alone; t = 10 and latitude and longitude 0 give about -9.5.
        val sinLat = sin(latR)
        val x = 29404.8 * cos(latR) + mu * sinLat * cos(lonR - lR)
        val y = mu * sin(lonR - lR)
        return Math.toDegrees(atan2(y, x)).toFloat()
    }

    data class SunTimes(val rise: String, val set: String)

    fun sunTimes(lat: Double, lon: Double): SunTimes? {
        if (lat.isNaN() || lon.isNaN()) return null
        val cal = Calendar.getInstance()
        val doy = cal.get(Calendar.DAY_OF_YEAR)
        val decDeg = 23.45 * sin(Math.toRadians(360.0 / 365.0 * (doy - 81)))
        val latR = Math.toRadians(lat); val decR = Math.toRadians(decDeg)
        // -0.833 degrees is the usual sunrise altitude allowing for refraction and the solar disc.
        val cosH = (sin(Math.toRadians(-0.833)) - sin(latR) * sin(decR)) / (cos(latR) * cos(decR))
        // Outside -1..1 the sun never crosses that altitude today (polar day or night).
        if (cosH < -1 || cosH > 1) return null
        val h = Math.toDegrees(acos(cosH))
        // This value is in hours, e.g. 3,600,000 ms gives 1.0.
        val tzOffsetHours = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (1000 * 60 * 60.0)
        fun fmt(minutes: Double): String {
            // Wraps into 0..1439, e.g. -30 becomes 1410, printed as 23:30.
            val mn = ((minutes % 1440) + 1440) % 1440
            return "%02d:%02d".format((mn / 60).toInt(), (mn % 60).toInt())
        }
        // Sunrise = 720 - 4*lon + 60*tz - h*4
        val tzMin = 60 * tzOffsetHours
        val rise = fmt((720 - 4 * lon + tzMin - 4 * h + 1440) % 1440)
        val set = fmt((720 - 4 * lon + tzMin + 4 * h) % 1440)
        return SunTimes(rise, set)
    }
}

/*
 * Holds one immutable reading of compass orientation, field strength, sensor availability,
 * location and raw sensor values.
 */
package com.caldelia.brujulamejorada.data

import android.location.Location

/**
 * Generated equals compares rawAccel and rawMag by reference, not by contents.
 */
data class CompassData(
    val azimuthDeg: Float = 0f,
    val pitchDeg: Float = 0f,
    val rollDeg: Float = 0f,
    val accuracy: Int = 0,
    val fieldMicroTesla: Float = 0f,
    val hasRotationVector: Boolean = false,
    val hasMagnetometer: Boolean = false,
    val hasAccelerometer: Boolean = false,
    val hasGyroscope: Boolean = false,
    val location: Location? = null,
    val sensorsFound: Int = 0,
    val rawAccel: FloatArray? = null,
    val rawMag: FloatArray? = null,
)

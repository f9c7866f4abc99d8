package com.caldelia.brujulamejorada.data

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.sqrt

/** Sensor fusion engine: rotation vector + filtered accelerometer/magnetometer fallback + location. */
class CompassEngine(private val context: Context) : SensorEventListener, LocationListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val _data = MutableStateFlow(CompassData())
    val data: StateFlow<CompassData> = _data.asStateFlow()

    // Low-pass filter state
    private var gravity = FloatArray(3)
    private var geomagnetic = FloatArray(3)
    private var hasGravity = false
    private var hasGeo = false

    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    fun start() {
        val rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        val sensorCount = sensorManager.getSensorList(Sensor.TYPE_ALL).size

        // The rotation vector is preferred; when it exists the accelerometer and magnetometer are
        // never registered, so rawAccel, rawMag and fieldMicroTesla keep their defaults.
        if (rotationVector != null) {
            sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_GAME)
        } else {
            if (accel != null) sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME)
            if (mag != null) sensorManager.registerListener(this, mag, SensorManager.SENSOR_DELAY_GAME)
        }

        _data.value = _data.value.copy(
            hasRotationVector = rotationVector != null,
            hasMagnetometer = mag != null,
            hasAccelerometer = accel != null,
            hasGyroscope = gyro != null,
            sensorsFound = sensorCount
        )
        startLocation()
    }

    fun stop() {
        // Removes this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this)
        try { locationManager.removeUpdates(this) } catch (_: SecurityException) {}
    }

    @Suppress("MissingPermission")
    private fun startLocation() {
        // Without location permission the SecurityException is swallowed and location stays null.
        try {
            val providers = locationManager.getProviders(true)
            // Preference order is GPS, then network, then any other enabled provider; with none
            // enabled no updates are requested.
            val provider = when {
                LocationManager.GPS_PROVIDER in providers -> LocationManager.GPS_PROVIDER
                LocationManager.NETWORK_PROVIDER in providers -> LocationManager.NETWORK_PROVIDER
                else -> providers.firstOrNull() ?: return
            }
            // Updates every 2000 ms with no minimum distance.
            locationManager.requestLocationUpdates(provider, 2000L, 0f, this)
            // Seeds the location right away instead of waiting for the first fix.
            locationManager.getLastKnownLocation(provider)?.let { onLocationChanged(it) }
        } catch (_: SecurityException) {}
    }

    override fun onLocationChanged(location: Location) {
        _data.value = _data.value.copy(location = location)
    }
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientation)
                var az = Math.toDegrees(orientation[0].toDouble()).toFloat()
                // getOrientation gives -180..180 degrees; shifting negatives gives 0..360, e.g.
                // -90 becomes 270.
                if (az < 0) az += 360f
                _data.value = _data.value.copy(
                    azimuthDeg = az,
                    pitchDeg = Math.toDegrees(orientation[1].toDouble()).toFloat(),
                    rollDeg = Math.toDegrees(orientation[2].toDouble()).toFloat(),
                    accuracy = event.accuracy
                )
            }
            Sensor.TYPE_ACCELEROMETER -> {
                gravity = lowPass(gravity, event.values, hasGravity, 0.8f); hasGravity = true
                // Publishes the raw sample, not the filtered one; copied because the framework may
                // reuse the event's array.
                _data.value = _data.value.copy(rawAccel = event.values.copyOf())
                updateFusion()
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                geomagnetic = lowPass(geomagnetic, event.values, hasGeo, 0.8f); hasGeo = true
                // Field strength is taken from the filtered vector.
                val mag = sqrt(geomagnetic[0] * geomagnetic[0] + geomagnetic[1] * geomagnetic[1] + geomagnetic[2] * geomagnetic[2])
                _data.value = _data.value.copy(fieldMicroTesla = mag, rawMag = event.values.copyOf())
                updateFusion()
            }
        }
    }

    private fun updateFusion() {
        // Both vectors need at least one sample before a matrix can be built.
        if (!hasGravity || !hasGeo) return
        // A false result leaves the previous angles in place.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotationMatrix, orientation)
            var az = Math.toDegrees(orientation[0].toDouble()).toFloat()
            if (az < 0) az += 360f
            _data.value = _data.value.copy(
                azimuthDeg = az,
                pitchDeg = Math.toDegrees(orientation[1].toDouble()).toFloat(),
                rollDeg = Math.toDegrees(orientation[2].toDouble()).toFloat()
            )
        }
    }

    private fun lowPass(prev: FloatArray, values: FloatArray, initialized: Boolean, alpha: Float): FloatArray {
        // The first sample is taken as-is so the filter does not start from zeros.
        if (!initialized) return values.copyOf()
        val out = FloatArray(3)
        // Moves 80% of the way toward the new sample: prev 10, new 20 gives 18.
        for (i in 0..2) out[i] = prev[i] + alpha * (values[i] - prev[i])
        return out
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Any registered sensor's accuracy overwrites the single shared value.
        _data.value = _data.value.copy(accuracy = accuracy)
    }

    /** Magnetic declination in degrees. Android sensors report *magnetic* north; add
     *  declination to obtain *geographic* (true) north. Uses the approximation
     *  from SolarMath, with latitude/longitude 0 when no location is known. */
    fun getDeclinationDeg(): Float {
        // With no location the declination is evaluated at latitude 0, longitude 0.
        val lat = _data.value.location?.latitude ?: 0.0
        val lon = _data.value.location?.longitude ?: 0.0
        return SolarMath.declination(lat, lon)
    }

    fun trueAzimuth(): Float {
        val dec = getDeclinationDeg()
        // Adding 360 before the modulo wraps any sum above -360, e.g. 350 + 15 = 365 becomes 5.
        val a = _data.value.azimuthDeg + dec
        // Normalize to 0..360
        return ((a + 360f) % 360f)
    }
}

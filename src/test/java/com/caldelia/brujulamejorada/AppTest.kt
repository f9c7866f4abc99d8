package com.caldelia.brujulamejorada

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caldelia.brujulamejorada.data.SettingsStore
import com.caldelia.brujulamejorada.data.SolarMath
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.SensorBuilder
import kotlin.math.cos
import kotlin.math.sin

/** The app as MainActivity starts it, on Robolectric as the phone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val sensorManager = app.getSystemService(SensorManager::class.java)
    private val sensors = mutableMapOf<Int, Sensor>()

    private fun phone(vararg types: Int) = types.forEach { type ->
        val sensor = SensorBuilder.newBuilder().setType(type).setName("Sensor $type").build()
        sensors[type] = sensor
        shadowOf(sensorManager).addSensor(sensor)
    }

    private fun locate(altitude: Double? = null, speed: Float? = null, latitude: Double = 40.4168, longitude: Double = -3.7038) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude
            altitude?.let { this.altitude = it }
            speed?.let { this.speed = it }
        })
    }

    /** Starts the app as the launcher does: the activity that the manifest lists as launcher. */
    private fun launch(): ActivityScenario<MainActivity> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val activity = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        return ActivityScenario.launch<MainActivity>(launcher.setClassName(activity.packageName, activity.name))
            .also { compose.waitForIdle() }
    }

    private fun send(type: Int, vararg values: Float, accuracy: Int = SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(sensors.getValue(type), values)
                .setAccuracy(accuracy).setTimestamp(System.nanoTime()).build(),
        )
        compose.waitForIdle()
    }

    /** A rotation-vector reading for a phone lying flat with its top at [heading] degrees. */
    private fun turn(heading: Double, accuracy: Int = SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
        val half = Math.toRadians(-heading) / 2
        send(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, sin(half).toFloat(), cos(half).toFloat(), accuracy = accuracy)
    }

    private fun shows(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }

    private fun tab(title: String) {
        compose.onNode(hasText(title) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    private fun colorOf(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().layoutInput.style.color
    }

    @Test
    fun tabsSwitchBetweenTheScreens() {
        phone(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE)
        launch()
        shows("Campo magnético")
        tab("Nivel")
        shows("Roll 0.0° · Pitch 0.0°")
        tab("Sensores")
        shows("4 sensores detectados", "Sensor 11", "Sensor 1", "Sensor 2", "Sensor 4")
        tab("Ajustes")
        shows("Norte verdadero")
        tab("Brújula")
        shows("Campo magnético")
    }

    @Test
    fun headingAndCardinalFollowTheRotationVector() {
        phone(Sensor.TYPE_ROTATION_VECTOR)
        launch()
        turn(90.0)
        shows("90.0°", "E")
        // The NE sector starts at 22.5°; 350° lies in N, which wraps past the last sector.
        turn(22.6)
        shows("22.6°", "NE")
        turn(350.0)
        shows("350.0°", "N")
    }

    @Test
    fun accuracyCardNamesTheSensorsAccuracy() {
        phone(Sensor.TYPE_ROTATION_VECTOR)
        launch()
        listOf(
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH to "Alta",
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM to "Media",
            SensorManager.SENSOR_STATUS_ACCURACY_LOW to "Baja",
            SensorManager.SENSOR_STATUS_UNRELIABLE to "Calibrando…",
        ).forEach { (accuracy, name) ->
            turn(10.0, accuracy)
            shows(name)
        }
    }

    @Test
    fun withoutRotationVectorAccelerometerAndMagnetometerMakeTheHeading() {
        phone(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
        launch()
        // The field along x, with the phone flat: its top points west. No heading before gravity.
        send(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -30f)
        shows("0.0°", "42.4 µT")
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        shows("270.0°", "W")
        tab("Sensores")
        send(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -30f)
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        shows("Acelerómetro", "x 0.000  y 0.000  z 9.810", "Magnetómetro", "x 30.000  y 0.000  z -30.000")
    }

    @Test
    fun fieldIsFilteredAndFlaggedOutsideItsRange() {
        phone(Sensor.TYPE_MAGNETIC_FIELD)
        launch()
        val normal = Color(0xFFE8F5EC)
        val warning = Color(0xFFF87171)
        assertEquals(normal, colorOf("0.0 µT"))
        // The first sample is taken as it is, the next ones move 80% of the way.
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, -10f)
        assertEquals(warning, colorOf("10.0 µT"))
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, -60f)
        assertEquals(normal, colorOf("50.0 µT"))
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, -85f)
        assertEquals(warning, colorOf("78.0 µT"))
    }

    @Test
    fun withoutPermissionTheButtonAsksForLocation() {
        phone(Sensor.TYPE_ROTATION_VECTOR)
        val scenario = launch()
        shows("Sin señal GPS")
        compose.onNodeWithText("Permitir ubicación").performClick()
        scenario.onActivity {
            assertEquals(
                listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                shadowOf(it).lastRequestedPermission.requestedPermissions.toList(),
            )
        }
    }

    @Test
    fun locationFillsItsCards() {
        phone(Sensor.TYPE_ROTATION_VECTOR)
        locate(altitude = 667.0, speed = 10f)
        launch()
        shows("40.41680°", "-3.70380°", "667 m", "36.0 km/h", "Amanecer", "Atardecer")
        compose.onNodeWithText("Permitir ubicación").assertDoesNotExist()
    }

    @Test
    fun settingsChangeUnitsAndNorthAndStay() {
        phone(Sensor.TYPE_ROTATION_VECTOR)
        locate(altitude = 667.0, speed = 10f)
        val scenario = launch()
        tab("Ajustes")
        compose.onNodeWithText("Unidades métricas").performClick()
        compose.onNodeWithText("Norte verdadero").performClick()
        tab("Brújula")
        shows("2188 ft", "22.4 mph", "Declinación")
        scenario.recreate()
        compose.waitForIdle()
        shows("2188 ft", "22.4 mph", "Declinación")
    }

    @Test
    fun trueHeadingFollowsEachReading() {
        SettingsStore(app).trueNorth = true
        phone(Sensor.TYPE_ROTATION_VECTOR)
        locate(latitude = 35.68, longitude = 139.69)
        launch()
        val declination = SolarMath.declination(35.68, 139.69)
        // 355° plus the declination wraps past 360.
        for (heading in listOf(355f, 10f)) {
            turn(heading.toDouble())
            shows("%.1f°".format((heading + declination + 360f) % 360f))
        }
        shows("Declinación", "%.1f°".format(declination))
    }

    @Test
    fun levelShowsRollAndPitchAndLevelOnlyWithinTwoDegrees() {
        phone(Sensor.TYPE_ROTATION_VECTOR)
        launch()
        tab("Nivel")
        send(Sensor.TYPE_ROTATION_VECTOR, 0f, sin(Math.toRadians(5.0)).toFloat(), 0f)
        shows("Roll 10.0° · Pitch -0.0°", "Ajusta el teléfono")
        send(Sensor.TYPE_ROTATION_VECTOR, sin(Math.toRadians(1.5)).toFloat(), 0f, 0f)
        shows("Roll -0.0° · Pitch -3.0°", "Ajusta el teléfono")
        send(Sensor.TYPE_ROTATION_VECTOR, 0f, sin(Math.toRadians(0.75)).toFloat(), 0f)
        shows("Roll 1.5° · Pitch -0.0°", "✓ Nivelado")
    }
}

package com.caldelia.brujulamejorada

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.caldelia.brujulamejorada.widget.CompassWidget
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.SensorBuilder
import java.io.File
import kotlin.math.cos
import kotlin.math.sin

/**
 * Starts the app on Robolectric as the phone (not a test: run it with `mvn test -Dtest=Start`).
 * It plays the host's part: a phone's sensors and a GPS fix, then MainActivity, a few readings and
 * the home-screen widget; it prints what the compass screen and the widget show and writes a
 * picture of the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
class Start {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val sensors = app.getSystemService(SensorManager::class.java)
    private val phone = listOf(
        Sensor.TYPE_ROTATION_VECTOR to "Rotation vector",
        Sensor.TYPE_ACCELEROMETER to "Accelerometer",
        Sensor.TYPE_MAGNETIC_FIELD to "Magnetometer",
        Sensor.TYPE_GYROSCOPE to "Gyroscope",
    ).associate { (type, name) -> type to SensorBuilder.newBuilder().setType(type).setName(name).build() }

    private val host = object : ExternalResource() {
        override fun before() {
            phone.values.forEach { shadowOf(sensors).addSensor(it) }
            shadowOf(app as android.app.Application).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            )
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 40.4168; longitude = -3.7038; altitude = 667.0; speed = 1.5f
                time = System.currentTimeMillis()
            })
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun start() {
        // The phone lies flat and turns to a heading of 60°, then 135°.
        turn(60.0)
        turn(135.0)
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("== Compass screen ==\n" + texts.joinToString("\n"))

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(CompassWidget::class.java, R.layout.compass_widget)
        Thread.sleep(900) // The widget refreshes at most once every 800 ms.
        turn(135.0)
        val view = widgets.getViewFor(id)
        println("== Widget ==\n" + listOf(R.id.widget_heading, R.id.widget_label)
            .joinToString("  ") { view.findViewById<TextView>(it)!!.text })

        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Picture: target/start.png ==")
    }

    /** A rotation-vector reading for a phone lying flat with its top at [heading] degrees. */
    private fun turn(heading: Double) {
        val half = Math.toRadians(-heading) / 2
        val values = floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(phone.getValue(Sensor.TYPE_ROTATION_VECTOR), values)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(System.nanoTime()).build(),
        )
        compose.waitForIdle()
    }
}

package com.caldelia.brujulamejorada.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.caldelia.brujulamejorada.MainActivity
import com.caldelia.brujulamejorada.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.SensorBuilder
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class CompassWidgetTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    private fun sensor(type: Int) = SensorBuilder.newBuilder().setType(type).build().also { sensors.addSensor(it) }

    private fun send(sensor: Sensor, vararg values: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())

    private fun shown(id: Int) = listOf(R.id.widget_heading, R.id.widget_label)
        .map { widgets.getViewFor(id).findViewById<TextView>(it)!!.text.toString() }

    @Test
    fun widgetShowsTheLiveHeadingOpensTheAppAndStopsWhenDisabled() {
        // A phone without a rotation vector: the raw field along x, phone flat, top to the west.
        val magnetometer = sensor(Sensor.TYPE_MAGNETIC_FIELD)
        val first = widgets.createWidget(CompassWidget::class.java, R.layout.compass_widget)
        send(magnetometer, 30f, 0f, -30f)
        assertEquals(listOf("O", "270°"), shown(first))

        widgets.getViewFor(first).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, CompassWidget::class.java))
        ShadowLooper.idleMainLooper()
        assertTrue(sensors.listeners.isEmpty())

        // Added again on a phone with a rotation vector, which it prefers; it refreshes at most
        // every 800 ms.
        val rotation = sensor(Sensor.TYPE_ROTATION_VECTOR)
        val second = widgets.createWidget(CompassWidget::class.java, R.layout.compass_widget)
        Thread.sleep(900)
        val half = Math.toRadians(-135.0) / 2
        send(rotation, 0f, 0f, sin(half).toFloat(), cos(half).toFloat())
        assertEquals(listOf("SE", "135°"), shown(second))
    }

    @Test
    fun cardinalSectorsAreCentredOnTheirPoints() {
        assertEquals(
            listOf("N", "NE", "NE", "O", "NO", "N"),
            listOf(0f, 22.5f, 67.4f, 292.4f, 337.4f, 350f).map { CompassWidget.cardinal(it) },
        )
    }
}

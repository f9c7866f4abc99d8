/*
 * Home-screen widget provider that also acts as a compass sensor listener and pushes the live
 * heading into every placed widget. onUpdate and onEnabled call ensureSensor, which registers one
 * listener on the rotation vector sensor, or on the magnetic field sensor when that one is absent.
 * onSensorChanged turns each reading into a 0–360° azimuth and, when the throttle allows, calls
 * updateAll to rebuild the RemoteViews for each widget id. All state lives in the companion
 * object, so it outlives individual provider instances. onDisabled unregisters the listener and
 * clears the stored context.
 */
package com.caldelia.brujulamejorada.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.RemoteViews
import com.caldelia.brujulamejorada.MainActivity
import com.caldelia.brujulamejorada.R

/** Widget de pantalla de inicio con el rumbo en vivo. */
class CompassWidget : AppWidgetProvider(), SensorEventListener {

    /**
     * Registers the sensor if needed, then redraws at once with the stored azimuth, which is 0 (N)
     * before any reading arrives.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        ensureSensor(context, this)
        updateAll(context)
    }

    override fun onEnabled(context: Context) = ensureSensor(context, this)

    /**
     * Clearing appContext makes any sensor event that arrives late skip the redraw.
     */
    override fun onDisabled(context: Context) {
        stopSensor()
        appContext = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val az: Float = if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            val rotationMatrix = FloatArray(9)
            val orientation = FloatArray(3)
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            SensorManager.getOrientation(rotationMatrix, orientation)
            // getOrientation puts the azimuth in orientation[0] as radians in -π..π. For example,
            // -0.5 rad becomes -28.6°, then 331.4°.
            val yaw = Math.toDegrees(orientation[0].toDouble()).toFloat()
            if (yaw < 0f) yaw + 360f else yaw
        } else {
            // Fallback from the raw magnetic field: atan2 gives the angle of north counterclockwise
            // from x, and the phone's top (y) lies 90° further on, so the heading is that angle
            // minus 90: 0° becomes 270° (west), 90° becomes 0° and 180° becomes 90°.
            val yaw = Math.toDegrees(Math.atan2(event.values[1].toDouble(), event.values[0].toDouble())).toFloat()
            val normalized = if (yaw < 0f) yaw + 360f else yaw
            (normalized + 270f) % 360f
        }
        val now = System.currentTimeMillis()
        // Solo se refresca con cambios mayores a 1° y, como mucho,
        // una vez cada 800 ms.
        if (kotlin.math.abs(az - azimuth) > 1f && now - lastPush > 800) {
            // Both conditions must hold. A 5° change that arrives 500 ms after the last push is
            // dropped and waits for a later event.
            azimuth = az
            lastPush = now
            appContext?.let { updateAll(it) }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object {
        // Último rumbo, sensor y contexto, compartidos entre instancias del provider.
        private val CARDINALS = arrayOf("N", "NE", "E", "SE", "S", "SO", "O", "NO")
        private var azimuth = 0f
        private var lastPush = 0L
        private var sensorManager: SensorManager? = null
        private var listener: SensorEventListener? = null
        private var appContext: Context? = null

        /**
         * The 22.5° shift centers each 45° sector on its label: 10° gives 32.5/45 → 0 → N, 350°
         * gives 372.5/45 → 8 → 0 → N, and 200° gives 4 → S. The +8 then %8 keeps negative indexes
         * in range, so -100° gives -1 → 7 → NO.
         */
        fun cardinal(az: Float): String =
            CARDINALS[((((az + 22.5f) / 45f).toInt() % 8) + 8) % 8]

        private fun updateAll(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            appWidgetManager.getAppWidgetIds(ComponentName(context, CompassWidget::class.java)).forEach { id ->
                val views = RemoteViews(context.packageName, R.layout.compass_widget)
                views.setTextViewText(R.id.widget_heading, cardinal(azimuth))
                views.setTextViewText(R.id.widget_label, "%.0f°".format(azimuth))
                // Tap en el widget → abre la app.
                val open = PendingIntent.getActivity(
                    context, 0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                // Request code 0 and an identical Intent mean every widget id shares one
                // PendingIntent.
                views.setOnClickPendingIntent(R.id.widget_root, open)
                appWidgetManager.updateAppWidget(id, views)
            }
        }

        /**
         * Stores the application context on every call, but a non-null listener returns early, so
         * registration happens only once. If there is no sensor manager or neither sensor exists,
         * nothing is registered and a later call tries again.
         */
        private fun ensureSensor(context: Context, eventListener: SensorEventListener) {
            appContext = context.applicationContext
            if (listener != null) return
            val manager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
            val sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
                ?: manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
                ?: return
            // The provider instance passed in becomes the single listener for all sensor events.
            listener = eventListener
            manager.registerListener(eventListener, sensor, SensorManager.SENSOR_DELAY_UI)
            sensorManager = manager
        }

        /**
         * Resets both fields so that a later ensureSensor call registers afresh.
         */
        private fun stopSensor() {
            listener?.let { sensorManager?.unregisterListener(it) }
            sensorManager = null
            listener = null
        }
    }
}

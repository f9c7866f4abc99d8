/*
 * Draws a compass screen in Jetpack Compose: CompassScreen creates one CompassEngine and one
 * SettingsStore, starts the engine when the screen enters composition and stops it when the screen
 * leaves, and recomposes on each CompassData value the engine publishes. The heading shown is
 * either the engine's raw azimuth or its true-north value, depending on the setting. That one
 * number drives the rotating dial, the degree readout and the cardinal label. InfoGrid turns the
 * same data into labelled cards for position, altitude, speed, sun times, field strength, sensor
 * accuracy and declination, and InfoCard draws each card. A button asks for location permission
 * while fine location is not granted.
 */
package com.caldelia.brujulamejorada.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Paint
import android.hardware.SensorManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.caldelia.brujulamejorada.data.CompassData
import com.caldelia.brujulamejorada.data.CompassEngine
import com.caldelia.brujulamejorada.data.SettingsStore
import com.caldelia.brujulamejorada.data.SolarMath
import kotlin.math.cos
import kotlin.math.sin

private val CARDINALS = listOf(
    "N" to 0f, "NE" to 45f, "E" to 90f, "SE" to 135f,
    "S" to 180f, "SO" to 225f, "O" to 270f, "NO" to 315f,
)
/**
 * Eight compass points at 45° spacing, in clockwise order from north; the order matters because
 * cardinalName indexes this list by sector number.
 */
private val CARDINALS_EN = listOf(
    "N" to 0f, "NE" to 45f, "E" to 90f, "SE" to 135f,
    "S" to 180f, "SW" to 225f, "W" to 270f, "NW" to 315f,
)

/**
 * Rounds a heading to the nearest of eight points by shifting it half a sector and dividing by
 * 45°; the % 8 folds the last sector back to N. Example: 350° gives (372.5 / 45).toInt() = 8, and
 * 8 % 8 = 0, so N; 100° gives 2, so E. Headings are expected from 0 up to 360.
 */
private fun cardinalName(az: Float): String {
    val idx = ((az + 22.5f) / 45f).toInt() % 8
    return CARDINALS_EN[idx].first
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompassScreen() {
    val context = LocalContext.current
    // remember keeps a single engine and store for the life of the composition, so the
    // DisposableEffect below starts and stops the same engine whose data is collected.
    val engine = remember { CompassEngine(context) }
    val settings = remember { SettingsStore(context) }
    // Collecting engine.data as state makes each new reading recompose this screen.
    val data by engine.data.collectAsState()

    // Seeded from the current grant, so the button stays hidden on launch when fine location is
    // already allowed.
    var hasLocationPerm by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // The request asks for fine and coarse location, but only the fine-location answer sets the
    // flag, so a grant of coarse alone leaves the button visible.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        hasLocationPerm = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true
    }

    // Keyed on Unit, the effect starts the engine once when the screen enters composition and
    // stops it on leaving, not on each recomposition.
    DisposableEffect(Unit) {
        engine.start()
        onDispose { engine.stop() }
    }

    // The collected data is read either way, so every reading recomposes the heading; with
    // trueNorth set, the heading comes from the engine, which adds the declination.
    val display = data.let { if (settings.trueNorth) engine.trueAzimuth() else it.azimuthDeg }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Brújula") }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The dial, the degree text and the cardinal label all read the same display value, so
            // they always agree.
            CompassDial(display, settings.degreeLabels)
            Spacer(Modifier.height(8.dp))
            // One decimal place, so 87.46 shows as 87.5°.
            Text(
                "%.1f°".format(display),
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                cardinalName(display),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            InfoGrid(data, settings, engine)
            if (!hasLocationPerm) {
                Spacer(Modifier.height(12.dp))
                Button(onClick = {
                    permLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        )
                    )
                }) { Text("Permitir ubicación") }
            }
        }
    }
}

@Composable
private fun CompassDial(azimuth: Float, degreeLabels: Boolean) {
    // The Box fixes the canvas at 320 dp, so the centre sits at 160 dp and the ring radius is 160
    // × 0.92 = 147.2 dp in pixels; every other length below scales from radius.
    val dialSize = 320.dp
    val green = Color(0xFF4ADE80)
    val ring = Color(0xFF3A4A42)
    val surface = Color(0xFF1B2420)
    Box(
        modifier = Modifier.size(dialSize),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val cx = center.x
            val cy = center.y
            val radius = dialSize.toPx() / 2f * 0.92f

            // A 3-px ring outline, then a filled disk at 0.82 of the radius whose edge is where
            // the ticks start.
            drawCircle(color = ring, radius = radius, style = Stroke(width = 3f))
            drawCircle(color = surface, radius = radius * 0.82f)

            // Ticks: 5° menores, 30° mayores.
            for (deg in 0 until 360 step 5) {
                // Angles run clockwise from the top: x adds sin, and y subtracts cos because
                // screen y grows downward. Subtracting azimuth turns the scale against the
                // heading, so the tick for the current heading lands at the top. For example, tick
                // 90 with azimuth 90 gives 0 rad, straight up.
                val rad = Math.toRadians((deg - azimuth).toDouble())
                // Every sixth tick (each 30°) is green and twice as long as the others.
                val major = deg % 30 == 0
                val len = if (major) radius * 0.16f else radius * 0.08f
                val color = if (major) green else ring
                val inner = radius * 0.82f
                val s = Offset(
                    cx + sin(rad).toFloat() * inner,
                    cy - cos(rad).toFloat() * inner,
                )
                val e = Offset(
                    cx + sin(rad).toFloat() * (inner + len),
                    cy - (inner + len) * cos(rad).toFloat(),
                )
                drawLine(color, s, e, strokeWidth = if (major) 3f else 1.5f)
            }

            // drawText on the native canvas needs an android Paint; centre alignment puts each
            // label's midpoint on its computed x.
            val paint = Paint().apply {
                isAntiAlias = true
                textAlign = Paint.Align.CENTER
                color = android.graphics.Color.WHITE
                textSize = radius * 0.11f
            }
            CARDINALS_EN.forEach { (label, deg) ->
                val rad = Math.toRadians((deg - azimuth).toDouble())
                val tr = radius * 0.68f
                val tx = cx + sin(rad).toFloat() * tr
                // drawText puts the baseline at y, so the shift of 0.04 × radius moves the glyphs
                // down toward the label point.
                val ty = cy - tr * cos(rad).toFloat()
                drawContext.canvas.nativeCanvas.drawText(
                    label, tx, ty + radius * 0.04f, paint
                )
            }

            // Aguja: verde hacia el norte, roja hacia el sur.
            withTransform({ rotate(-azimuth, Offset(cx, cy)) }) {
                // Compose rotates clockwise for positive degrees, so -azimuth swings the needle
                // counter-clockwise and keeps the green half toward north; at 90° it points left.
                drawLine(
                    color = green,
                    start = Offset(cx, cy - radius * 0.55f),
                    end = Offset(cx, cy),
                    strokeWidth = 5f,
                )
                drawLine(
                    color = Color(0xFFF87171),
                    start = Offset(cx, cy),
                    end = Offset(cx, cy + radius * 0.30f),
                    strokeWidth = 5f,
                )
            }
            // The hub is drawn last so it covers the point where the two needle halves meet.
            drawCircle(color = green, radius = radius * 0.05f, center = Offset(cx, cy))
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun InfoGrid(data: CompassData, store: SettingsStore, engine: CompassEngine) {
    // Cards are added in a fixed order; with no location, a single no-signal card comes before the
    // sensor cards.
    val loc = data.location
    val metric = store.metric
    val items = buildList {
        if (loc != null) {
            add(Info("Latitud", "%.5f°".format(loc.latitude)))
            add(Info("Longitud", "%.5f°".format(loc.longitude)))
            if (loc.hasAltitude()) {
                // Altitude is in metres; the imperial unit uses 3.28084 ft per metre, so 100 m
                // shows as 328 ft.
                val alt = if (metric) "%.0f m".format(loc.altitude)
                else "%.0f ft".format(loc.altitude * 3.28084)
                add(Info("Altitud", alt))
            }
            if (loc.hasSpeed()) {
                // Speed is in metres per second: × 3.6 gives km/h and × 2.23694 gives mph, so 10
                // m/s shows 36.0 km/h or 22.4 mph.
                val sp = if (metric) "%.1f km/h".format(loc.speed * 3.6)
                else "%.1f mph".format(loc.speed * 2.23694)
                add(Info("Velocidad", sp))
            }
            // A null result from sunTimes shows as one polar day or night card in place of the
            // sunrise and sunset cards.
            val sun = SolarMath.sunTimes(loc.latitude, loc.longitude)
            if (sun != null) {
                add(Info("Amanecer", sun.rise))
                add(Info("Atardecer", sun.set))
            } else {
                add(Info("Sol", "Día o noche polar"))
            }
        } else {
            add(Info("Ubicación", "Sin señal GPS"))
        }
        // The value turns red above 60 µT or from 1 to 20 µT; 15 is flagged, while readings under
        // 1 µT, such as 0.5, are not.
        add(
            Info(
                "Campo magnético",
                "%.1f µT".format(data.fieldMicroTesla),
                warn = data.fieldMicroTesla > 60f || data.fieldMicroTesla in 1f..20f,
            )
        )
        // Any status other than high, medium or low, such as SENSOR_STATUS_UNRELIABLE, shows as
        // calibrating.
        add(
            Info(
                "Precisión",
                when (data.accuracy) {
                    SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "Alta"
                    SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "Media"
                    SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "Baja"
                    else -> "Calibrando…"
                }
            )
        )
        // Declination appears only when true north is on, the same condition under which the
        // heading uses the engine's true azimuth.
        if (store.trueNorth) {
            add(Info("Declinación", "%.1f°".format(engine.getDeclinationDeg())))
        }
    }
    // FlowRow wraps the cards onto new rows as the width runs out, keeping 8 dp between cards both
    // ways.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items.forEach { InfoCard(it) }
    }
}

@Composable
private fun InfoCard(info: Info) {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        ),
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.Start) {
            Text(info.label, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A value with warn set uses the theme's error colour in place of onSurface.
            Text(
                info.value,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (info.warn) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

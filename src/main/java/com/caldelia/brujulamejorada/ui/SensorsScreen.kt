/*
 * Shows the device's sensor list and the latest raw accelerometer and magnetometer readings on one
 * scrolling screen. SensorsScreen creates one CompassEngine, starts it when the screen enters
 * composition and stops it when the screen leaves. It collects the engine's data as state, so each
 * new reading recomposes the screen. The sensor cards come straight from the system SensorManager,
 * while the count header and raw rows come from the engine's data; RawRow formats one three-axis
 * reading.
 */
package com.caldelia.brujulamejorada.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.caldelia.brujulamejorada.data.CompassEngine

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SensorsScreen() {
    val context = LocalContext.current
    // remember keeps the same engine across recompositions, so the effect below starts and stops
    // the engine whose data is being collected.
    val engine  = remember { CompassEngine(context) }
    val data by engine.data.collectAsState()

    // Keyed on Unit, so start runs once on entry and the matching stop runs once on disposal, not
    // on every recomposition.
    DisposableEffect(Unit) {
        engine.start(); onDispose { engine.stop() }
    }

    val manager = remember { context.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    // The list is fetched once and remembered, so later recompositions reuse it instead of
    // querying the SensorManager again.
    val sensors = remember { manager.getSensorList(Sensor.TYPE_ALL) }

    Scaffold(topBar = { TopAppBar(title = { Text("Sensores") }) }) { p ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(p),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                // The count comes from the engine's data, not from the size of the sensor list
                // rendered below.
                Text("${data.sensorsFound} sensores detectados",
                    style = MaterialTheme.typography.titleSmall)
            }

            items(sensors) { s ->
                Card {
                    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                        Text(s.name, style = MaterialTheme.typography.bodySmall)
                        Text(
                            "Tipo: ${s.type} · Versión: ${s.version}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            item {
                Text("Lecturas en bruto", style = MaterialTheme.typography.titleSmall)
            }

            // Each raw row is added only when its reading is non-null, so until readings arrive
            // the section shows only its title.
            data.rawAccel?.let { a ->
                item { RawRow("Acelerómetro", a) }
            }
            data.rawMag?.let { m ->
                item { RawRow("Magnetómetro", m) }
            }
        }
    }
}

@Composable
private fun RawRow(label: String, v: FloatArray) {
    Card(colors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Text(label, color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium)
            // getOrElse fills missing axes with 0, so a one-element array [1.5] prints "x 1.500  y
            // 0.000  z 0.000". format uses the default locale, so the decimal separator follows
            // the device language.
            Text(
                "x %.3f  y %.3f  z %.3f".format(
                    v.getOrElse(0){0f}, v.getOrElse(1){0f}, v.getOrElse(2){0f}),
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

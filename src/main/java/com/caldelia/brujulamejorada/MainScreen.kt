package com.caldelia.brujulamejorada

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.caldelia.account.AccountController
import com.caldelia.brujulamejorada.ui.CompassScreen
import com.caldelia.brujulamejorada.ui.LevelScreen
import com.caldelia.brujulamejorada.ui.SensorsScreen
import com.caldelia.brujulamejorada.ui.SettingsScreen

private val TABS = listOf(
    Tab("Brújula", Icons.Filled.Place),
    Tab("Nivel", Icons.Filled.Check),
    Tab("Sensores", Icons.Filled.Info),
    Tab("Ajustes", Icons.Filled.Settings),
)

@Composable
fun MainScreen(account: AccountController) {
    var selected by rememberSaveable { mutableIntStateOf(0) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                TABS.forEachIndexed { index, tab ->
                    NavigationBarItem(
                        selected = index == selected,
                        onClick = { selected = index },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.title) },
                    )
                }
            }
        },
    ) { padding ->
        // The padding clears the bar and the status bar; consuming it keeps the screens' own top
        // bars from adding the status bar again.
        Box(Modifier.padding(padding).consumeWindowInsets(padding)) {
            when (selected) {
                0 -> CompassScreen()
                1 -> LevelScreen()
                2 -> SensorsScreen()
                else -> SettingsScreen()
            }
        }
    }
}

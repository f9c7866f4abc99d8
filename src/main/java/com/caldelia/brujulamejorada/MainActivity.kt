/*
 * Hosts the Compose UI edge to edge and wires one account controller into it, built from this
 * activity and shared with MainScreen.
 */
package com.caldelia.brujulamejorada

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.caldelia.account.AccountController
import com.caldelia.brujulamejorada.ui.AccountConfiguration
import com.caldelia.brujulamejorada.ui.theme.BrujulaMejoradaTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var account: AccountController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        account = AccountConfiguration.controller(this)
        // Launched rather than awaited, so MainScreen is composed while initialize() may still be
        // running; the coroutine is cancelled with the activity's lifecycle.
        lifecycleScope.launch { account.initialize() }
        setContent { BrujulaMejoradaTheme { MainScreen(account) } }
    }
}

/*
 * Holds one shared AccountConfig for this app and builds an AccountController from it, passing the
 * application context rather than the caller's own context.
 */
package com.caldelia.brujulamejorada.ui

import android.content.Context
import com.caldelia.account.AccountConfig
import com.caldelia.account.AccountController

object AccountConfiguration {
    val config = AccountConfig(
        productId = "brujulamejorada",
        androidSource = "brujulamejorada-android",
        loginUrl = "https://accounts.example/login",
        paymentsApiBaseUrl = "https://accounts.example/pagos/api"
    )

    fun controller(context: Context): AccountController =
        AccountController.get(context.applicationContext, config)
}

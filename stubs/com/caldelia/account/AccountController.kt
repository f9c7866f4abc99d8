// Stand-in for the maker's account library com.caldelia.account (sign-in and payments), which no
// registry serves. It holds only what the app calls, contacts no server and has no account.
package com.caldelia.account

import android.content.Context

data class AccountConfig(
    val productId: String,
    val androidSource: String,
    val loginUrl: String,
    val paymentsApiBaseUrl: String,
)

class AccountController private constructor() {
    /** Nothing to load: the stand-in has no session to restore. */
    suspend fun initialize() {}

    companion object {
        private var instance: AccountController? = null

        /** The app's one controller; the stand-in keeps neither the context nor the config. */
        @Synchronized
        fun get(context: Context, config: AccountConfig): AccountController =
            instance ?: AccountController().also { instance = it }
    }
}

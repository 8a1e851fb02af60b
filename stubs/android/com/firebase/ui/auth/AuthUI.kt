// Stand-in for the FirebaseUI Auth library (com.firebase.ui.auth.AuthUI). Its sign-in screens
// need the sign-in service, which can't be had here, so build() only returns an Intent with the
// action ACTION_SIGN_IN and the chosen providers' ids in EXTRA_PROVIDERS. No activity handles it:
// a host or a test reads the started intent, signs a user in with FirebaseAuth.signIn and answers
// the activity result itself.
package com.firebase.ui.auth

import android.content.Intent

class AuthUI private constructor() {

    /** One sign-in provider, named by its id (GOOGLE_PROVIDER, EMAIL_PROVIDER, ...). */
    class IdpConfig private constructor(internal val providerId: String) {
        class Builder(private val providerId: String) {
            fun build(): IdpConfig = IdpConfig(providerId)
        }
    }

    class SignInIntentBuilder internal constructor() {
        private var providers: List<IdpConfig> = emptyList()
        /**
         * Theme and logo are only carried as int extras and style nothing, unlike FirebaseUI,
         * whose sign-in screens apply both.
         */
        private var theme = 0
        private var logo = 0

        fun setAvailableProviders(idpConfigs: List<IdpConfig>): SignInIntentBuilder {
            providers = ArrayList(idpConfigs)
            return this
        }

        fun setTheme(theme: Int): SignInIntentBuilder {
            this.theme = theme
            return this
        }

        fun setLogo(logo: Int): SignInIntentBuilder {
            this.logo = logo
            return this
        }

        fun build(): Intent = Intent(ACTION_SIGN_IN)
            .putStringArrayListExtra(EXTRA_PROVIDERS, ArrayList(providers.map { it.providerId }))
            .putExtra(EXTRA_THEME, theme)
            .putExtra(EXTRA_LOGO, logo)
    }

    fun createSignInIntentBuilder(): SignInIntentBuilder = SignInIntentBuilder()

    companion object {
        const val GOOGLE_PROVIDER = "google.com"
        const val EMAIL_PROVIDER = "password"
        const val FACEBOOK_PROVIDER = "facebook.com"

        /** Stand-in only: the action of the sign-in intent. */
        const val ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN"
        /** Stand-in only: string array list extra with the offered providers' ids, in order. */
        const val EXTRA_PROVIDERS = "com.firebase.ui.auth.PROVIDERS"
        private const val EXTRA_THEME = "com.firebase.ui.auth.THEME"
        private const val EXTRA_LOGO = "com.firebase.ui.auth.LOGO"

        private val instance = AuthUI()

        @JvmStatic
        fun getInstance(): AuthUI = instance
    }
}

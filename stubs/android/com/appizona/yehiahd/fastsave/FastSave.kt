// Stand-in for the FastSave library (com.appizona.yehiahd.fastsave), which no registry serves.
// Only the members the app calls: init(context), getInstance(), getBoolean and saveBoolean,
// stored in the app's default SharedPreferences file.
package com.appizona.yehiahd.fastsave

import android.content.Context
import android.content.SharedPreferences

class FastSave private constructor(private val preferences: SharedPreferences) {

    /** The stored boolean for [key], or [defaultValue] when nothing is stored under it. */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        preferences.getBoolean(key, defaultValue)

    /** Stores [value] under [key]; later reads see it at once. */
    fun saveBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    companion object {
        @Volatile
        private var instance: FastSave? = null

        /**
         * Binds FastSave to the application's default SharedPreferences
         * (`<package>_preferences`). Calling it again (a new Application, as in each Robolectric
         * test) rebinds to that application's preferences.
         */
        @JvmStatic
        fun init(context: Context) {
            val app = context.applicationContext ?: context
            instance = FastSave(
                app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
            )
        }

        /** The instance bound by [init]; throws IllegalStateException before init. */
        @JvmStatic
        fun getInstance(): FastSave =
            instance ?: throw IllegalStateException("FastSave.init(context) must be called before FastSave.getInstance()")
    }
}

package com.github.pwittchen.rxbiometric.library.validation

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import kotlin.jvm.JvmStatic

/**
 * Extension class with functions connected with validation of
 * functional support on the current device.
 */
class Preconditions {
  companion object {

    /**
     * Checks on the current device, whether hardware supports biometric.
     * @return - true if current device supports biometric API, false otherwise
     */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.M)
    fun hasBiometricSupport(context: Context): Boolean {
      // Only the fingerprint feature is checked, so a device with other biometric hardware but no
      // fingerprint sensor reports false.
      return context.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
    }
  }
}

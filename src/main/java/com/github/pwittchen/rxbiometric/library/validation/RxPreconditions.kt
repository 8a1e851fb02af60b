package com.github.pwittchen.rxbiometric.library.validation

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import io.reactivex.Single
import kotlin.jvm.JvmStatic

/**
 * Extension class with functions connected with validation of
 * functional support on the current device.
 */
class RxPreconditions {
  companion object {

    /**
     * Checks on the current device, whether hardware supports biometric.
     * @return - Single.just(true) if current device supports biometric API, Single.just(false) otherwise
     */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.M)
    fun hasBiometricSupport(context: Context): Single<Boolean> {
      // The check runs once, when this method is called, not on subscription; every subscriber
      // gets that same stored result.
      return Single.just(Preconditions.hasBiometricSupport(context))
    }
  }
}

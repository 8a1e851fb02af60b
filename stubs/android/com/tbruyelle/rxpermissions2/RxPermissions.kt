// Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which no registry serves.
// It asks Android for runtime permissions and reports the answer as an Observable<Boolean>: true
// at once when every permission is already granted (ContextCompat.checkSelfPermission), otherwise
// the request goes through ActivityCompat.requestPermissions, by way of a headless Fragment added
// to the activity (RxPermissionsFragment), which receives onRequestPermissionsResult and emits
// whether all of the asked permissions were granted. Only the members the app calls are here.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class RxPermissions(activity: FragmentActivity) {

    private val activity: FragmentActivity = activity

    /**
     * Emits one value and completes: true when all [permissions] are granted (at once if they
     * already were), false when the user refused at least one of them or the request was
     * interrupted. The request itself runs on the main thread (the subscription is moved there
     * when made from another thread).
     */
    fun request(vararg permissions: String): Observable<Boolean> {
        require(permissions.isNotEmpty()) { "RxPermissions.request needs at least one permission" }
        val asked = permissions.toList()
        val onMain = Observable.defer { requestOnMainThread(asked) }
        return Observable.defer {
            if (Looper.myLooper() == Looper.getMainLooper()) onMain
            else onMain.subscribeOn(AndroidSchedulers.mainThread())
        }
    }

    /** Whether [permission] is granted to the app now. */
    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private fun requestOnMainThread(asked: List<String>): Observable<Boolean> {
        val missing = asked.filterNot { isGranted(it) }
        if (missing.isEmpty()) return Observable.just(true)
        return RxPermissionsFragment.of(activity).request(missing.toTypedArray())
    }
}

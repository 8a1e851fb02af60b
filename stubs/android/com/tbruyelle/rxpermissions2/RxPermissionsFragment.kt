// Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2): the headless Fragment
// that RxPermissions adds to an activity to call ActivityCompat.requestPermissions (through
// Fragment.requestPermissions, so the activity routes the answer back here) and to receive
// onRequestPermissionsResult, which it turns into the Boolean that RxPermissions.request emits.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

class RxPermissionsFragment : Fragment() {

    private class PendingRequest(val code: Int, val permissions: Array<String>, val answer: ObservableEmitter<Boolean>) {
        var sent = false
    }

    /**
     * Each request gets its own code here, counting up from 1 and wrapping back to 1 after 0xFFFF,
     * and answers are matched to requests by that code; the library's fragment sends every request
     * under one fixed code and reports each permission through its own subject.
     */
    private val pending = java.util.concurrent.ConcurrentHashMap<Int, PendingRequest>()
    private var nextCode = 1

    /**
     * Asks Android for [permissions] and emits true when all were granted, then completes. When
     * this fragment is not attached yet (its transaction is still queued) the request is sent
     * as soon as it is. Android may answer at once (e.g. an empty, cancelled answer while another
     * request is showing), so the emitter is in place before the request is sent.
     */
    fun request(permissions: Array<String>): Observable<Boolean> = Observable.create { emitter ->
        // Fragment request codes must fit in the low 16 bits.
        val code = nextCode
        nextCode = if (nextCode >= 0xFFFF) 1 else nextCode + 1
        val request = PendingRequest(code, permissions, emitter)
        pending[code] = request
        emitter.setCancellable { pending.remove(code) }
        if (isAdded) send(request)
    }

    /**
     * The library's fragment calls setRetainInstance(true) here and so outlives a configuration
     * change; this one does not, so after the activity is recreated the restored fragment is a new
     * instance whose pending map is empty.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        pending.values.filterNot { it.sent }.forEach { send(it) }
    }

    private fun send(request: PendingRequest) {
        request.sent = true
        requestPermissions(request.permissions, request.code)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val request = pending.remove(requestCode) ?: return
        // An empty result means the request was interrupted: nothing was granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        request.answer.onNext(granted)
        request.answer.onComplete()
    }

    companion object {
        private const val TAG = "com.tbruyelle.rxpermissions2.RxPermissionsFragment"
        private val queued = java.util.WeakHashMap<FragmentActivity, java.lang.ref.WeakReference<RxPermissionsFragment>>()

        /** The activity's headless fragment, added (synchronously when possible) on first use. */
        internal fun of(activity: FragmentActivity): RxPermissionsFragment {
            val manager = activity.supportFragmentManager
            (manager.findFragmentByTag(TAG) as? RxPermissionsFragment)?.let { return it }
            // A fragment whose add is still queued is not found by tag yet.
            queued[activity]?.get()?.let { if (!it.isRemoving && !it.isDetached) return it }
            val fragment = RxPermissionsFragment()
            queued[activity] = java.lang.ref.WeakReference(fragment)
            try {
                manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss()
            } catch (busy: IllegalStateException) {
                // The fragment manager is executing transactions (e.g. the caller runs inside a
                // fragment's lifecycle callback): queue the add; onCreate sends the request.
                manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss()
            }
            return fragment
        }
    }
}

/*
 * Runs a background job that subscribes to device location updates, sends each fix with the
 * signed-in user's id to the backend, and stops after a fixed wait. onRunJob starts a worker
 * thread and then blocks on a latch. The worker sleeps, disposes the subscription and counts down,
 * so the job returns only after that window closes. The result is always SUCCESS, whether or not
 * any update reached the server.
 */
package com.jalnotro.loveplace.utils

import android.annotation.SuppressLint
import android.os.SystemClock
import android.util.Log
import com.evernote.android.job.Job
import com.google.firebase.auth.FirebaseAuth
import com.jalnotro.loveplace.objects.LocationManager
import com.jalnotro.lovewebservices.WsClient
import com.patloew.rxlocation.RxLocation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.HashMap
import java.util.concurrent.CountDownLatch

class UpdateLocationJob:Job() {
    @SuppressLint("MissingPermission")
    override fun onRunJob(params: Params): Result {
        // The latch keeps onRunJob from returning until the worker thread counts down. Without it
        // the job would end at once while updates were still running.
        val done = CountDownLatch(1)
        val runnable = Runnable {
            var updates: Disposable? = null
            try {
                val rxLocation = RxLocation(context)
                // flatMap starts one backend request for every location fix, so several fixes in
                // the window produce several requests.
                updates = rxLocation.location().updates(LocationManager.locationRequest)
                    .flatMap {
                        val parameters = HashMap<String,Any>()
                        // uid!! throws when no user is signed in. RxJava routes a throw from the
                        // flatMap lambda to the error callback below, which ends the stream.
                        parameters["userId"] = FirebaseAuth.getInstance().uid!!
                        parameters["lat"] = it.latitude
                        parameters["lng"] = it.longitude
                        WsClient.webServices.signInWithLocation(parameters)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                    }
                    .subscribe({
                        Log.e("UpdateLocJob","Aggiornata posizione: ${it.isSuccess}")
                    },{
                        Log.e("UpdateLocJob","Impossibile aggiornare la posizione in bg",it)
                    })
            } catch(e:Exception) {
                e.printStackTrace()
            }
            // Keep the job running for a while so that location updates can be sent, and no longer
            SystemClock.sleep(10000)
            // Disposing stops both the location updates and any request still in flight. updates
            // stays null if building the chain threw, hence the safe call.
            updates?.dispose()
            done.countDown()
        }
        Thread(runnable).start()
        try {
            done.await()
        } catch (e:Exception) {
            e.printStackTrace()
        }
        return Result.SUCCESS
    }
}

/*
 * Initialises process-wide services at startup and, on every activity resume, signs the current
 * Firebase user into the web service. The class registers itself as its own activity lifecycle
 * listener, and only the resume callback does any work.
 */
package com.jalnotro.loveplace

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.appizona.yehiahd.fastsave.FastSave
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.google.firebase.auth.FirebaseAuth
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.utils.UpdateLocationCreator
import com.jalnotro.lovewebservices.WsClient
import com.miguelbcr.io.rx_billing_service.RxBillingService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.HashMap
import kr.docs.smartad.SmartAd

class LoveApplication : Application(), Application.ActivityLifecycleCallbacks {
    override fun onCreate() {
        super.onCreate()
        FastSave.init(this)
        RxBillingService.register(this)
        registerActivityLifecycleCallbacks(this)
        SmartAd.addTestDevice(2, "b331ff10-f48c-42c3-befe-50e4949fef37")
        SmartAd.addTestDevice(1, "07B27A98A5BEFA20C7AC308A0D081492")
        // Needs FastSave.init first; the value stays false until TutorialActivity saves the same
        // "tutorial" key.
        AuthManager.tutorialWatched = FastSave.getInstance().getBoolean("tutorial", false)
        JobManager.create(this).addJobCreator(UpdateLocationCreator())
        try {
            // Period is 1000 × 60 × 60 = 3,600,000 ms, one hour; the creator is added above so the
            // job can be built, and setUpdateCurrent(true) stops repeat launches from adding
            // duplicate jobs.
            JobRequest.Builder(UpdateLocationCreator.LocationJob)
                .setPeriodic(1000L * 60L * 60L)
                .setUpdateCurrent(true)
                .build().schedule()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onActivityPaused(activity: Activity?) {
    }

    override fun onActivityResumed(activity: Activity?) {
        // A null uid means no one is signed in, so no request is sent.
        val user = FirebaseAuth.getInstance().uid
        if (user != null) {
            val params = HashMap<String, String>()
            params["firebaseId"] = user
            // Runs the request on the IO scheduler and delivers on the main thread; the result is
            // only printed.
            WsClient.webServices.signin(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    { res -> print(res) },
                    { e -> e.printStackTrace() }
                )
        }
    }

    override fun onActivityStarted(activity: Activity?) {
    }

    override fun onActivityDestroyed(activity: Activity?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
    }

    override fun onActivityStopped(activity: Activity?) {
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
    }
}

/*
 * Tests the job the app schedules under the tag "locationJob" by running it the way Android's
 * JobScheduler would. JobManager keeps one instance per process, so a rule destroys it before each
 * test, and tearDown destroys it again afterwards. Each lazily started app therefore builds a
 * fresh one. runAsScheduler finds the pending platform job, creates its PlatformJobService, binds
 * it, starts the job and waits for the shadow to report it finished. The tests then read
 * JobManager's results and the position stored for the user.
 */
package com.jalnotro.loveplace

import android.app.job.IJobService
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.v21.PlatformJobService
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The hourly location job. The library's JobManager is one per process: dropped before the (lazy) app starts. */
@LazyApplication(LazyLoad.ON)
class LocationJobTest : AppTest() {

    @get:Rule
    val freshJobManager = TestRule { base, _ -> object : Statement() { override fun evaluate() { dropJobManager(); base.evaluate() } } }

    @After
    fun tearDown() = dropJobManager()
    @Test
    fun hourlyLocationJobSendsThePositionWhenTheSchedulerRunsIt() {
        // Robolectric's SystemClock.sleep returns at once: calls run in place, within the job's time.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val me = uid("Anna")
        signIn(me)
        placeDevice(-51.0, 111.0)
        // Signing in and placing the device must schedule exactly one request. single() fails on
        // zero requests and on more than one.
        val request = JobManager.instance().getAllJobRequestsForTag("locationJob").single()
        // 60 * 60 * 1000 is 3,600,000 ms, which is one hour.
        assertEquals(60 * 60 * 1000L, request.intervalMs)
        runAsScheduler(request.jobId)
        // JobManager records the job's outcome under its id.
        assertEquals(Job.Result.SUCCESS, JobManager.instance().allJobResults[request.jobId])
        // The position is written asynchronously, so the store is polled for it.
        waitUntil { store.user(me)!!.lastLatitude != null }
        assertEquals(-51.0, store.user(me)!!.lastLatitude!!, 0.0)
        assertEquals(111.0, store.user(me)!!.lastLongitude!!, 0.0)
        // Once the job has ended, moving sends nothing.
        placeDevice(-52.0, 112.0)
        idle()
        // The store still holds -51.0, which shows that the move to -52.0 was not sent.
        assertEquals(-51.0, store.user(me)!!.lastLatitude!!, 0.0)
    }

    @Test
    fun aJobOfAnotherTagGetsNoLocationJob() {
        val me = uid("Anna")
        signIn(me)
        placeDevice(-53.0, 113.0)
        // This job, under another tag, has a one-to-two-minute window. Running it must leave no
        // result and no stored position.
        val id = JobRequest.Builder("otherJob").setExecutionWindow(60000L, 120000L).build().schedule()
        runAsScheduler(id)
        assertNull(JobManager.instance().allJobResults[id])
        assertNull(store.user(me)!!.lastLatitude)
    }

    /** Runs the job as Android's scheduler does (bind PlatformJobService, startJob) until it finishes. */
    private fun runAsScheduler(jobId: Int) {
        val app = RuntimeEnvironment.getApplication()
        // The JobInfo comes from the platform scheduler. !! fails if the library never handed the
        // job over.
        val info = app.getSystemService(JobScheduler::class.java).getPendingJob(jobId)!!
        // The service class is taken from the JobInfo's component, so the service built is the one
        // the library registered.
        val service = Robolectric.buildService(Class.forName(info.service.className) as Class<PlatformJobService>).create().get()
        // The JobParameters carry the pending job's id, extras and transient extras, and every
        // other argument is null, zero or false. startJob is called on the binder, as the system
        // would call it.
        IJobService.Stub.asInterface(service.onBind(Intent(app, service.javaClass))).startJob(JobParameters(null, null, info.id, info.extras, info.transientExtras,
            null, 0, false, false, false, null, null, null))
        // The test blocks until the service reports jobFinished.
        waitUntil { shadowOf(service).isJobFinished }
    }

    private fun dropJobManager() {
        // The private static instance is read by reflection. If none exists yet, there is nothing
        // to destroy.
        val instance = JobManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) ?: return
        // The private destroy method is invoked on it.
        JobManager::class.java.getDeclaredMethod("destroy").apply { isAccessible = true }.invoke(instance)
    }
}

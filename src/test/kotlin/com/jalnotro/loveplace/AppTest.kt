package com.jalnotro.loveplace

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.jalnotro.loveplace.objects.AuthManager
import com.squareup.picasso.PicassoProvider
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.nominatim.NominatimServer

/** The replacement servers, started once for the whole run; the app is pointed at them. */
object Servers {
    val backend: BackendServer by lazy {
        BackendServer(0).apply {
            start()
            System.setProperty("loveplace.backend", "http://127.0.0.1:$port/")
        }
    }
    val nominatim: NominatimServer by lazy {
        NominatimServer(0).apply {
            start()
            System.setProperty("loveplace.nominatim", "http://127.0.0.1:$port/")
        }
    }
}

/**
 * Base of the job tests: the app runs under Robolectric against the replacement servers, with
 * what Android would have set up before the app starts (Picasso's provider) and the process-wide
 * state of an earlier test cleared.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun setUpApp() {
        Servers.backend
        Servers.nominatim
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.jalnotro.loveplace.com.squareup.picasso")
        FirebaseAuth.getInstance().signOut()
        AuthManager.currentUser = null
        AuthManager.credits.accept(0)
        AuthManager.shouldRemoveBanner.accept(false)
        AuthManager.visitsMap.clear()
        AuthManager.visibleProfile = ""
        AuthManager.visibleChat = ""
        AuthManager.adShown = false
    }

    /** Runs the main looper, where the app's network answers land, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

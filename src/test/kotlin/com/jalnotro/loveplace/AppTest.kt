/*
 * Shared setup for Robolectric tests of the app. Servers starts a local BackendServer and
 * NominatimServer and publishes their URLs in system properties. Before each test, AppTest resets
 * process-wide singletons. Its helpers drive the main looper, hold back io work, collect RxJava
 * errors, take Nominatim down, switch the locale, sign users in and place the device. A test
 * usually signs in, starts a screen, then polls with waitUntil while the app talks to the servers.
 */
package com.jalnotro.loveplace

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.lovewebservices.WsClient
import com.miguelbcr.io.rx_billing_service.RxBillingService
import com.squareup.picasso.PicassoProvider
import kr.docs.smartad.SmartAdInterstitial
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.backend.Store
import stubs.backend.User
import stubs.backend.WOMAN
import java.time.LocalDate
import java.util.Locale
import stubs.nominatim.NominatimServer

/** The replacement servers, started once for the whole run; the app is pointed at them. */
object Servers {
    /**
     * Starts on first access. setUpApp touches it at the start of every test, so the port is bound
     * and loveplace.backend is set before any screen is built.
     */
    val backend: BackendServer by lazy {
        // Port 0 lets the system choose a free port, and the URL uses the port the server reports
        // after start().
        BackendServer(0).apply {
            start()
            System.setProperty("loveplace.backend", "http://127.0.0.1:$port/")
        }
    }
    /**
     * A var, started when Servers is first touched: withoutNominatim replaces it with a new server
     * on the same port, so callers should read Servers.nominatim each time rather than keep a
     * reference.
     */
    var nominatim: NominatimServer = NominatimServer(0).apply {
        start()
        // Set only once, which works because a restarted server reuses the same port and the URL
        // stays valid.
        System.setProperty("loveplace.nominatim", "http://127.0.0.1:$port/")
    }
}

/**
 * Base of the job tests: the app runs under Robolectric against the replacement servers, with
 * what Android would have set up before the app starts (Picasso's provider) and the process-wide
 * state of an earlier test cleared.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /**
     * Runs before each test. The first two lines only force both servers to start; the rest
     * returns the singletons below to their starting state, so no test sees what an earlier one in
     * the same process left behind.
     */
    @Before
    fun setUpApp() {
        Servers.backend
        Servers.nominatim
        // The authority must be the app's package followed by the Picasso suffix; Picasso.get()
        // relies on the context this provider captures.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.jalnotro.loveplace.com.squareup.picasso")
        FirebaseAuth.getInstance().clear()
        FirebaseDatabase.getInstance().clear()
        SmartAdInterstitial.reset()
        RxBillingService.resetForTest()
        AuthManager.currentUser = null
        // credits and shouldRemoveBanner are relays, so accept also pushes the reset value to any
        // subscriber still attached.
        AuthManager.credits.accept(0)
        AuthManager.shouldRemoveBanner.accept(false)
        AuthManager.visitsMap.clear()
        AuthManager.visibleProfile = ""
        AuthManager.visibleChat = ""
        AuthManager.adShown = false
    }

    /** Runs the main looper, where the app's network answers land, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        // Polls instead of blocking. Each round drains the main looper and then tests done;
        // answers from the servers are prepared on other threads, so the 20 ms sleep gives them
        // time. The default 10000 ms allows roughly 500 rounds.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Checked only after done(), so a condition that already holds returns even with a
            // zero timeout; otherwise check throws IllegalStateException with this message.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /**
     * Runs only the main-looper tasks due now; it does not wait for work on other threads, unlike
     * waitUntil.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** What [block] starts on the io scheduler, held back for the caller to run. */
    fun heldIo(block: () -> Unit): List<Runnable> {
        val held = ArrayList<Runnable>()
        // Only work scheduled through Schedulers.io() called inside block is captured; a scheduler
        // fetched earlier keeps running its work normally.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { held.add(it) } }
        // The handler is removed even if block throws, so later io work in the same test runs as
        // usual.
        try { block() } finally { RxJavaPlugins.setIoSchedulerHandler(null) }
        return held
    }

    /** Errors that reach RxJava's global handler (a crash on a device), until the test ends. */
    fun rxErrors(): List<Throwable> = ArrayList<Throwable>().also { errors -> RxJavaPlugins.setErrorHandler { errors.add(it) } }

    /** A test's error handler and schedulers end with it. */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    /** Runs [block] with Nominatim's port closed, as when the network fails, then opens it again. */
    fun withoutNominatim(block: () -> Unit) {
        // Keeps the port so the new server binds the same one and the loveplace.nominatim URL set
        // at start stays right.
        val port = Servers.nominatim.port
        Servers.nominatim.stop()
        // Restarted in finally, so a failing block doesn't leave later tests without Nominatim.
        // start() returns the server, as the assignment shows.
        try { block() } finally { Servers.nominatim = NominatimServer(port).start() }
    }

    /** Runs [block] with the device's language set to [locale]. */
    fun withLocale(locale: Locale, block: () -> Unit) {
        // Only the JVM default locale changes, and the previous one comes back in finally, even if
        // block throws.
        val before = Locale.getDefault()
        Locale.setDefault(locale)
        try { block() } finally { Locale.setDefault(before) }
    }

    /**
     * Read through Servers.backend each time, so all tests share one Store; uid() keeps their
     * users apart.
     */
    val store: Store get() = Servers.backend.store

    /**
     * A backend user (signed up if new) signed in with the sign-in stand-in and, through the app's
     * own client, with the backend, so the app's calls carry this user's session; the tutorial
     * counts as seen.
     */
    fun signIn(uid: String, name: String = "Anna", sex: Int = WOMAN, orientation: Int = 1,
               birthday: LocalDate = LocalDate.of(1995, 5, 5)): User {
        // An existing uid is reused, so signing in twice doesn't sign up twice. name, sex,
        // orientation and birthday matter only on the first sign-up.
        val user = store.user(uid) ?: store.signUp(uid, name, sex, orientation, birthday)
        FirebaseAuth.getInstance().signIn(uid, name)
        AuthManager.tutorialWatched = true
        // Blocks on the app's own WsClient call, so the session exists before a screen opens;
        // check throws if the backend answers with success false.
        check(WsClient.webServices.signin(hashMapOf("firebaseId" to uid)).blockingFirst().isSuccess)
        return user
    }

    /** A unique user id, so tests sharing the backend don't see each other's users. */
    fun uid(name: String) = "$name-${System.nanoTime()}"

    /** Grants location and puts the device at [lat], [lng] (GPS, as Robolectric's location shadow gives it). */
    fun placeDevice(lat: Double, lng: Double) {
        val app = RuntimeEnvironment.getApplication()
        // Both fine and coarse location are granted, so whichever of the two the app checks
        // passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
        }
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Robolectric records this as the last known location and notifies listeners that are
        // already registered.
        shadowOf(manager).simulateLocation(location)
    }
}

/*
 * Tests the nearby users screen of MainActivity: the card grid, pull to refresh, opening a
 * profile, the location permission, the date search and the filter of search preferences. Users
 * are seeded straight into the backing store with a name, sex, birth year and position, and the
 * device is placed near them before launch. Most waits go through waitAdvancing, which moves the
 * main looper's clock so frames, image loads and delayed posts can happen. Cards are matched by
 * their "name, age" text, in order. The filter is a child fragment of the list fragment, found by
 * its tag.
 */
package com.jalnotro.loveplace

import android.Manifest
import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.jalnotro.loveplace.activities.MainActivity
import com.jalnotro.loveplace.fragments.userlist.UsersListFragment
import com.jalnotro.loveplace.fragments.userprofile.ProfileFragment
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.objects.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.MAN
import stubs.backend.WOMAN
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDate
import javax.imageio.ImageIO

/** The nearby list, its date search and its filter. */
class NearbyUsersTest : AppTest() {

    /** Robolectric's Android clock starts in 1970; a device's agrees with the app's Date(). */
    @Before
    fun setTheDeviceClock() {
        // The JVM's wall clock is copied into Robolectric's SystemClock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    @Test
    fun nearbyListShowsCardsRefreshesOnPullAndOpensAProfile() {
        val me = uid("Anna")
        signIn(me)
        // Marco is 0.01° of latitude from the device, so he counts as nearby.
        val marco = seed("Marco", MAN, 1990, -41.01, 101.0)
        store.addPhoto(marco, png())
        placeDevice(-41.0, 101.0)
        val main = launch()
        // The grid must show only Marco. The device position must reach both LocationManager and
        // the user's stored record.
        val list = waitForCards(main, card("Marco", 1990))
        assertEquals(-41.0, LocationManager.userLat!!, 0.0)
        assertEquals(101.0, store.user(me)!!.lastLongitude!!, 0.0)
        assertEquals(View.GONE, main.findViewById<View>(R.id.usersListEmpty).visibility)
        // The test waits, with the clock moving, until the 40 by 20 photo is shown in a bitmap 400
        // pixels wide.
        waitAdvancing { (list.getChildAt(0).findViewById<ImageView>(R.id.userCard_userImage).drawable as? BitmapDrawable)?.bitmap?.width == 400 }

        // A new nearby user and five extra credits are added behind the app's back. A refresh must
        // pick up both, and AuthManager's balance must reach 15.
        seed("Luca", MAN, 1992, -41.02, 101.0)
        store.addCredits(me, 5)
        pullToRefresh(main)
        waitForCards(main, card("Marco", 1990), card("Luca", 1992))
        waitUntil { AuthManager.credits.value == 15 }
        // The spinner stops after a successful refresh.
        assertFalse(main.findViewById<SwipeRefreshLayout>(R.id.usersListSwiper).isRefreshing)

        // Tapping a card opens a ProfileFragment for that user.
        list.getChildAt(0).performClick()
        idle()
        assertEquals(marco, (shown(main) as ProfileFragment).firebaseId)
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_nearby, 0)
        waitForCards(main, card("Marco", 1990), card("Luca", 1992)).getChildAt(0).performClick()
        idle()

        // Back from a profile, the list's view is made anew: a failed refresh alerts once and stops its spinner.
        main.onBackPressed()
        waitForCards(main, card("Marco", 1990), card("Luca", 1992))
        // Dialogs already shown are counted, so the failed refresh can be checked to add exactly
        // one.
        val alerts = ShadowDialog.getShownDialogs().size
        // Deleting the signed-in account in the store makes the next refresh fail.
        store.deleteAccount(me, "")
        pullToRefresh(main)
        waitUntil { ShadowDialog.getShownDialogs().size > alerts }
        // After the first alert, idling gives a second alert the chance to appear. The assert
        // below then checks that none did.
        idle()
        assertEquals(alerts + 1, ShadowDialog.getShownDialogs().size)
        assertFalse(main.findViewById<SwipeRefreshLayout>(R.id.usersListSwiper).isRefreshing)
    }

    @Test
    fun refusedLocationEndsInTheErrorAndOnlyThenTheEmptyMessage() {
        signIn(uid("Anna"))
        val main = launch()
        // Only the fine location permission is asked for. The empty message stays hidden until the
        // request is answered.
        waitUntil { shadowOf(main).lastRequestedPermission != null }
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        assertEquals(View.GONE, main.findViewById<View>(R.id.usersListEmpty).visibility)
        // The denial is fed back by hand, as the system would deliver it. It must show both the
        // empty message and the permission alert.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil { main.findViewById<View>(R.id.usersListEmpty).visibility == View.VISIBLE }
        assertEquals("Missing location permissions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun dateMenuExplainsUntilOkThenSearchesTheDayPickedAndTodayNearby() {
        signIn(uid("Anna"))
        seed("Marco", MAN, 1990, -43.01, 103.0)
        val day = LocalDate.now().plusDays(3)
        // Luca and Piero live far away, at (10, 10). They are near only through travels: Luca on
        // the picked day alone, Piero from today until the day before it.
        store.registerTravel(seed("Luca", MAN, 1991, 10.0, 10.0), day, day, -43.02, 103.0)
        store.registerTravel(seed("Piero", MAN, 1992, 10.0, 10.0), LocalDate.now(), day.minusDays(1), -43.02, 103.0)
        placeDevice(-43.0, 103.0)
        val main = launch()
        waitForCards(main, card("Marco", 1990))

        // The first explanation is cancelled rather than accepted, so the next click must explain
        // again.
        shadowOf(main).clickMenuItem(R.id.usersListDate)
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        shadowOf(main).clickMenuItem(R.id.usersListDate)
        val explanation = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.future_message), shadowOf(explanation).message)
        explanation.getButton(BUTTON_POSITIVE).performClick()
        pickDay(day)
        // On the picked day only Luca's travel applies. Piero's ends one day earlier.
        waitForCards(main, card("Luca", 1991))

        // Clearing ShadowDialog's record means the check below only passes if the menu now opens a
        // date picker directly, with no explanation.
        ShadowDialog.reset()
        shadowOf(main).clickMenuItem(R.id.usersListDate)
        assertTrue(ShadowDialog.getLatestDialog() is DatePickerDialog)
        pickDay(LocalDate.now())
        // Picking today shows the list by position, so Piero does not appear even though his
        // travel covers today.
        waitForCards(main, card("Marco", 1990))
    }

    @Test
    fun filterLoadsThePreferencesSavesThemAndReloadsTheList() {
        val me = uid("Anna")
        signIn(me, orientation = 3)
        // The stored preferences are orientation 3, ages 25 to 40 and up to 50 km, in the order
        // that the check at the end reads them back.
        store.updatePreferences(me, 3, 25, 40, 50)
        store.updatePreferences(seed("Giulia", WOMAN, 1990, -47.01, 107.0), 3)
        seed("Marco", MAN, 1990, -47.02, 107.0)
        seed("Luca", MAN, 1970, -47.03, 107.0)
        // Piero is 0.3° of latitude away, about 33 km: inside 50 km but outside the 20 km saved
        // later. Luca, born 1970, falls within ages 25 to 60 but not within 25 to 40.
        seed("Piero", MAN, 1992, -47.3, 107.0)
        placeDevice(-47.0, 107.0)
        val main = launch()
        waitForCards(main, card("Giulia", 1990))

        val view = openFilter(main, "Men", "Women*")
        assertEquals("Age: 25 - 40 Distance: up to 50 km", feedback(view))
        view.findViewById<CrystalRangeSeekbar>(R.id.searchAgeSeekBar).dragMaxThumbTo(60)
        view.findViewById<CrystalSeekbar>(R.id.searchDistanceSeekBar).dragTo(20)
        assertEquals("Age: 25 - 60 Distance: up to 20 km", feedback(view))
        // The first option is "Men". With ages 25 to 60 and a 20 km limit, the list becomes Marco
        // and Luca, and Giulia and Piero drop out.
        saveFirstOrientation(view)

        waitForCards(main, card("Marco", 1990), card("Luca", 1970))
        assertEquals(main.getString(R.string.preferences_updated), ShadowToast.getTextOfLatestToast())
        // Saving closes the filter.
        assertNull(filter(main))
        val saved = store.user(me)!!
        // For this user, "Men" is saved as orientation code 1.
        assertEquals(listOf(1, 25, 60, 20), listOf(saved.sexOrientation, saved.minimumAgePreferred, saved.maximumAgePreferred, saved.maximumKilometers))
    }

    @Test
    fun filterOffersAManTheOrientationsWithTheirOwnCodes() {
        val me = uid("Marco")
        // For a man the options come in the other order: his orientation 2 shows as "Men*", and
        // picking the first option, "Women", saves code 1.
        signIn(me, "Marco", MAN, orientation = 2)
        placeDevice(-49.0, 109.0)
        val main = launch()
        waitAdvancing { shown(main) is UsersListFragment }
        saveFirstOrientation(openFilter(main, "Women", "Men*"))
        waitUntil { store.user(me)!!.sexOrientation == 1 }

        // Saved before the preferences could load: nothing is sent, the filter stays.
        FirebaseAuth.getInstance().signIn(uid("unknown"))
        shadowOf(main).clickMenuItem(R.id.usersListPrefs)
        idle()
        // Save is pressed as soon as the looper is idle, while the preferences for the unknown
        // user have not loaded.
        filter(main)!!.requireView().findViewById<View>(R.id.searchSaveButton).performClick()
        idle()
        assertNotNull(filter(main))
    }

    private fun seed(name: String, sex: Int, born: Int, lat: Double, lng: Double) =
        uid(name).also { store.signUp(it, name, sex, 1, LocalDate.of(born, 1, 1)); store.setPosition(it, lat, lng) }

    /**
     * Since seeded users are born on January 1, the year difference equals their age. Born 1990
     * gives "Marco, " followed by the current year minus 1990.
     */
    private fun card(name: String, born: Int) = "$name, ${LocalDate.now().year - born}"

    /**
     * A 40 by 20 RGB image is encoded as PNG bytes for use as a profile photo.
     */
    private fun png() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun shown(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    /**
     * The cast fails if the container is not showing the list. The call returns null once the
     * filter has closed.
     */
    private fun filter(main: MainActivity) = (shown(main) as UsersListFragment).childFragmentManager.findFragmentByTag("searchPrefs")

    /** Opens the filter from the menu; checks the orientations loaded (* the selected one). */
    private fun openFilter(main: MainActivity, vararg options: String): View {
        shadowOf(main).clickMenuItem(R.id.usersListPrefs)
        // The spinner gets its adapter only after the preferences load, so the wait ends once an
        // adapter is set.
        waitUntil { filter(main)?.view?.findViewById<AppCompatSpinner>(R.id.searchSexSpinner)?.adapter != null }
        val view = filter(main)!!.requireView()
        val spinner = view.findViewById<AppCompatSpinner>(R.id.searchSexSpinner)
        // Each option's text gets "*" when it is the selected one, for example ["Men", "Women*"].
        assertEquals(options.toList(), (0 until spinner.count).map { "${spinner.adapter.getItem(it)}" + if (it == spinner.selectedItemPosition) "*" else "" })
        return view
    }

    private fun feedback(view: View) = listOf(R.id.searchAgeFeedback, R.id.searchDistanceFeedback).joinToString(" ") { view.findViewById<TextView>(it).text }

    private fun saveFirstOrientation(view: View) {
        view.findViewById<AppCompatSpinner>(R.id.searchSexSpinner).setSelection(0)
        // Idling lets the spinner's selection callback run before Save reads it.
        idle()
        view.findViewById<View>(R.id.searchSaveButton).performClick()
    }

    /** Waits until the grid shows exactly these cards, in order, and returns it. */
    private fun waitForCards(main: MainActivity, vararg cards: String): RecyclerView {
        waitAdvancing { shown(main) is UsersListFragment }
        val list = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.usersListRecycler)
        // Rows that are not bound give null, which cannot match, so the wait continues until every
        // position has a card with the expected text.
        waitAdvancing { (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.userCard_userName)?.text?.toString() } == cards.toList() }
        return list
    }

    /** waitUntil, with Android's clock moving (frames, Picasso's batches, delayed posts). */
    private fun waitAdvancing(done: () -> Boolean) = waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    private fun pickDay(day: LocalDate) {
        // Idling lets the picker show. DatePickerDialog counts months from zero, hence monthValue
        // - 1.
        idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(day.year, day.monthValue - 1, day.dayOfMonth) }
            .getButton(BUTTON_POSITIVE).performClick()
    }

    /** A user's pull: down (0), a long drag downwards (2, move), up (1); the spinner starts. */
    private fun pullToRefresh(main: MainActivity) {
        // Twelve events, 10 ms apart, all at x = 100: DOWN at y = 10, MOVE ten times in 80 px
        // steps, then UP at y = 890. That 880 px pull is enough to start the spinner.
        val swiper = main.findViewById<SwipeRefreshLayout>(R.id.usersListSwiper)
        val t = SystemClock.uptimeMillis()
        for (i in 0..11) swiper.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, when (i) { 0 -> 0; 11 -> 1; else -> 2 }, 100f, 10f + i * 80f, 0))
        assertTrue(swiper.isRefreshing)
        // The widget calls its listener once its animation is drawn; Robolectric's legacy graphics don't draw.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swiper) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}

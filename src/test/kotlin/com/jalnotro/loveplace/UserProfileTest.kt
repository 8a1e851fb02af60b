/*
 * Robolectric tests of the user profile, configured 1000 dp tall so that the info rows are laid
 * out. Users and their likes, blocks and positions are seeded through `store`. A profile is
 * reached in the ways the app offers: a list card, the `AuthManager.profileToGo` relay, the drawer
 * header, or a new-match screen; `loaded` then waits for its data. Other tests call the view
 * models and helpers directly: visit throttling, feedback text, distance formatting, info rows and
 * age. Each activity controller is added to `screens` and torn down in `close`, which also clears
 * the RxJava error handler set by one test.
 */
package com.jalnotro.loveplace

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.jalnotro.loveplace.activities.ChatActivity
import com.jalnotro.loveplace.activities.MainActivity
import com.jalnotro.loveplace.fragments.userlist.UsersListFragment
import com.jalnotro.loveplace.fragments.userlist.UsersListViewModel
import com.jalnotro.loveplace.fragments.userprofile.ProfileFragment
import com.jalnotro.loveplace.fragments.userprofile.ProfileViewModel
import com.jalnotro.loveplace.fragments.userprofile.viewpager.ProfilePhotoFragment
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.objects.LocationManager
import com.jalnotro.loveplace.utils.DistanceUtils
import com.jalnotro.lovewebservices.objects.UserCard
import com.jalnotro.lovewebservices.objects.UserProfile
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.plugins.RxJavaPlugins
import kr.docs.smartad.SmartAdInterstitial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.MAN
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import java.util.Calendar
import java.util.Date

/** Viewing a profile, liking it and reporting its user (on a screen tall enough for the profile's info rows). */
@Config(qualifiers = "h1000dp")
class UserProfileTest : AppTest() {

    @Test
    fun profileShowsPhotosInfoDistanceAndVisitsOnce() {
        val me = signIn(uid("anna"))
        val marco = man("Marco", 1990)
        // Eye colour 3 shows as "Blue", and smoker shows as "Yes".
        store.updateProfile(marco, bio = "Sailor", eyesColor = 3, smoker = true)
        store.setPosition(marco, 45.0, 9.03)
        LocationManager.userLat = 45.0
        // Marco is 0.03° of longitude east of the device at latitude 45, about 0.03 × 111.3 km ×
        // cos 45° ≈ 2.36 km. The profile shows this as "2.3 km".
        LocationManager.userLng = 9.0
        val main = launchMain()
        // The list fragment's view model is kept so that updates can be checked while the profile
        // covers it.
        val list = ViewModelProviders.of(main.shown()!!).get(UsersListViewModel::class.java)
        AuthManager.adShown = false // earlier tests' screens may show it
        // The starting ad count is recorded, so only this test's ads are counted.
        val ads = SmartAdInterstitial.shownCount
        var p = openFromCard(main, marco)
        assertEquals("Marco, ${age(1990)}", text(p, R.id.profileNameLabel))
        assertEquals(1, p.findViewById<ViewPager>(R.id.profileViewPager).adapter!!.count)
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.profileBioLabel).visibility)
        assertEquals("Sailor", text(p, R.id.profileBioLabel))
        // Idles briefly so the info rows can lay out before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The rows alternate label and value. Drinking was never set and reads "No".
        assertEquals(listOf("Eyes", "Blue", "Smoker", "Yes", "Drinks alcohol", "No"), texts(p.findViewById(R.id.profileRecyclerView)))
        waitUntil { p.findViewById<View>(R.id.profileDistanceCard).visibility == View.VISIBLE }
        assertEquals("2.3 km", text(p, R.id.profileDistanceLabel))
        assertEquals(View.GONE, p.findViewById<View>(R.id.profileFeedbackLabel).visibility)
        assertTrue(buttons(p).all { it.visibility == View.VISIBLE })
        assertNotNull(menuItem(main, R.id.profileReport))
        // Opening someone else's profile records one visit and shows one interstitial ad.
        waitUntil { AuthManager.visitsMap.containsKey(marco) }
        assertEquals(listOf(me.firebaseId), store.visitsOf(marco).map { it.userId })
        assertEquals(ads + 1, SmartAdInterstitial.shownCount)

        main.onBackPressed()
        openFromCard(main, marco)
        // Reopening within five minutes adds no second visit and shows no second ad.
        assertEquals(1, store.visitsOf(marco).size)
        assertEquals(ads + 1, SmartAdInterstitial.shownCount)
        // The list below still gets location updates.
        val errors = ArrayList<Throwable>()
        // Errors are collected so that any unhandled error can be checked; RxJava wraps such an
        // error, one from a subscription with no error callback, in
        // `OnErrorNotImplementedException`.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        val old = list.users.value
        placeDevice(45.0, 9.001)
        // Compared by identity: a new list is emitted once the device moves.
        waitUntil { list.users.value !== old }
        assertTrue(errors.none { it is OnErrorNotImplementedException })
        AuthManager.adShown = false
        // The ad flag is reset and banner removal is requested before the user's own profile
        // opens, and the ad count below must stay the same.
        AuthManager.shouldRemoveBanner.accept(true)

        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        p = loaded(main, me.firebaseId)
        // On the user's own profile the like, hit and chat buttons are hidden, and the menu offers
        // editing instead.
        assertTrue(buttons(p).all { it.visibility == View.GONE })
        assertNotNull(menuItem(main, R.id.myProfileEdit))
        assertEquals(ads + 1, SmartAdInterstitial.shownCount)
    }

    @Test
    fun likeAndHitThenALikeBackMakesAMatch() {
        val me = signIn(uid("anna")).firebaseId
        val marco = man("Marco", 1990)
        val luca = man("Luca", 1992)
        // Luca already likes the signed-in user, so liking him back makes a match.
        store.like(luca, me)
        val main = launchMain()
        var p = openProfile(main, marco)
        val (like, hit, chat) = buttons(p)
        // Each entry is "enabled alpha": like and hit are usable at full opacity, and chat is
        // disabled and dimmed to 0.7.
        waitUntil { state(p) == listOf("true 1.0", "true 1.0", "false 0.7") }
        like.performClick()
        waitUntil { text(p, R.id.profileFeedbackLabel) == "You liked Marco." }
        assertEquals(listOf(me), store.likesOf(marco).map { it.userId })
        // After liking, the like button turns off and hit stays usable.
        assertEquals(listOf("false 0.7", "true 1.0", "false 0.7"), state(p))
        hit.performClick()
        // A hit disables its button and lowers the credits to 9.
        waitUntil { !hit.isEnabled && AuthManager.credits.value == 9 }
        assertEquals(listOf(me), store.hitsOf(marco).map { it.userId })

        p = openProfile(main, luca)
        waitUntil { buttons(p)[0].isEnabled }
        buttons(p)[0].performClick()
        waitUntil { text(p, R.id.profileFeedbackLabel) == "You and Luca are a match! Send a message." }
        // On a match, like and hit turn off and only chat is usable.
        assertEquals(listOf("false 0.7", "false 0.7", "true 1.0"), state(p))
        assertTrue(store.isMatch(me, luca))
        buttons(p)[2].performClick()
        // The chat button starts `ChatActivity` with the other user's id in "userId".
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        assertEquals(luca, intent.getStringExtra("userId"))
    }

    @Test
    fun reportFromProfileOrChatBlocks() {
        val me = signIn(uid("anna")).firebaseId
        val marco = man("Marco", 1990)
        val luca = man("Luca", 1992)
        store.setPosition(marco, 45.0, 9.0)
        // A "match" intent naming Marco as "sender" opens the new-match screen under the tag
        // "newMatch".
        val main = launchMain(Intent().putExtra("type", "match").putExtra("sender", marco))
        waitUntil { main.supportFragmentManager.findFragmentByTag("newMatch")?.view != null }
        main.supportFragmentManager.findFragmentByTag("newMatch")!!.requireView().findViewById<View>(R.id.newMatchChat).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        loaded(main, marco)
        shadowOf(main).clickMenuItem(R.id.profileReport)
        // From the profile, the report dialog sits under the tag "block"; from the chat, under
        // "blockUser".
        chooseReason(main.shown()!!, "block", "Fake profile")
        waitUntil { main.shown() is UsersListFragment }
        assertEquals("The user has been blocked.", ShadowToast.getTextOfLatestToast())
        assertTrue(store.isBlocked(me, marco))
        // The block also hides the signed-in user from Marco's nearby search.
        assertTrue(store.nearbyUsers(marco, 45.0, 9.0).none { it.firebaseId == me })
        // A chat with the blocked user no longer accepts messages.
        assertFalse(canWrite(openChat(marco)))

        val chat = openChat(luca)
        waitUntil { chat.title == "Luca, ${age(1992)}" }
        shadowOf(chat).clickMenuItem(R.id.profileReport)
        chooseReason(chat.shown()!!, "blockUser", "Spam or advertising")
        waitUntil { !canWrite(chat) }
        assertTrue(store.isBlocked(me, luca))
        // Blocking from the chat keeps the chat open and only disables writing.
        assertFalse(chat.isFinishing)
        FirebaseAuth.getInstance().signIn(marco, "Marco")
        // Signed in as Marco, writing to the blocking user is disabled too.
        assertFalse(canWrite(openChat(me)))
    }

    @Test
    fun refusedLikeAndBlockShowTheMessage() {
        val me = signIn(uid("anna")).firebaseId
        val marco = man("Marco", 1990)
        val main = launchMain()
        val p = openProfile(main, marco)
        waitUntil { buttons(p)[0].isEnabled }
        // The block is made by Marco after the profile has loaded, so the like is refused by the
        // server.
        store.block(marco, me)
        buttons(p)[0].performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message == "BLOCKED" } == true }
        shadowOf(main).clickMenuItem(R.id.profileReport)
        // The account is deleted before a reason is picked, so the block request fails.
        store.deleteAccount(marco, "")
        val profile = main.shown()!!
        chooseReason(profile, "block", "Other")
        waitUntil { ShadowToast.getTextOfLatestToast() == "USER_NOT_FOUND" }
        // After that failure the report dialog and the profile stay on screen.
        assertNotNull(profile.childFragmentManager.findFragmentByTag("block"))
        assertTrue(main.shown() === profile)
    }

    @Test
    fun visitOncePerFiveMinutesNotOwn() {
        AuthManager.currentUser = UserCard().apply { firebaseId = "me" }
        // Visiting one's own profile is never allowed.
        assertFalse(AuthManager.canVisitProfile("me"))
        assertTrue(AuthManager.canVisitProfile("other"))
        AuthManager.visitsMap["other"] = Date(System.currentTimeMillis() - 299000)
        // A visit 299 seconds ago is still inside the five minutes, while one 301 seconds ago is
        // outside them.
        assertFalse(AuthManager.canVisitProfile("other"))
        AuthManager.visitsMap["other"] = Date(System.currentTimeMillis() - 301000)
        assertTrue(AuthManager.canVisitProfile("other"))
    }

    @Test
    fun feedbackMatchThenLikedNotOwn() {
        FirebaseAuth.getInstance().signIn("me", "Anna")
        val model = ProfileViewModel().apply { firebaseId = "other" }
        fun feedback(chat: Boolean, like: Boolean): Int {
            model.canChat.accept(chat)
            model.canLike.accept(like)
            // `blockingFirst` reads the feedback computed from the two values just set.
            return model.feedback.blockingFirst()
        }
        assertEquals(R.string.feedback_match, feedback(true, false))
        assertEquals(R.string.feedback_liked, feedback(false, false))
        // While liking is still possible, there is no feedback text.
        assertEquals(R.string.empty_string, feedback(false, true))
        model.firebaseId = "me"
        // On the user's own profile there is no feedback text, even when the other flags would
        // give one.
        assertEquals(R.string.empty_string, feedback(false, false))
    }

    @Test
    fun distanceRanges() {
        // Distances are cut, not rounded: under 1000 m they are whole metres, under 10 km one
        // decimal (9999 m gives "9.9 km"), and from 10 km whole kilometres (12500 m gives "12
        // km").
        assertEquals(listOf("999 m", "1.0 km", "2.3 km", "9.9 km", "10 km", "12 km"),
            listOf(999.9f, 1000f, 2345f, 9999f, 10000f, 12500f).map { DistanceUtils.formatDist(it) })
    }

    @Test
    fun profileInfoRows() {
        val context = RuntimeEnvironment.getApplication()
        // The blank job is left out. Hair size 4 with colour 2 gives one "Long, Blonde" row.
        val full = UserProfile().apply { eyesColor = 2; hairSize = 4; hairColor = 2; currentJob = " "; hobby = "Chess"; isDrinking = true }
        assertEquals(listOf(R.string.prop_eyes to "Green", R.string.prop_hair to "Long, Blonde", R.string.prop_hobby to "Chess",
            R.string.prop_smoker to "No", R.string.prop_alcohol to "Yes"), full.getProfileInfo(context))
        // Size 1 gives "Bald" alone, ignoring the hair colour, and no eyes row appears when eye
        // colour is unset.
        val bald = UserProfile().apply { hairSize = 1; hairColor = 2; lastStudy = "Law"; isSmoker = true }
        assertEquals(listOf(R.string.prop_hair to "Bald", R.string.prop_study to "Law", R.string.prop_smoker to "Yes",
            R.string.prop_alcohol to "No"), bald.getProfileInfo(context))
    }

    @Test
    fun ageInYears() {
        val born = Calendar.getInstance().apply { add(Calendar.YEAR, -27) }
        // Born exactly 27 years ago gives 27; one day later, the birthday is still to come, which
        // gives 26.
        assertEquals(27, UserCard().apply { birthday = born.time }.age)
        born.add(Calendar.DAY_OF_MONTH, 1)
        assertEquals(26, UserCard().apply { birthday = born.time }.age)
    }

    @Test
    fun profileRestoredBySystemKeepsItsUserAndPhotos() {
        signIn(uid("anna"))
        val marco = man("Marco", 1990)
        store.addPhoto(marco, ByteArray(1))
        openProfile(launchMain(), marco)
        // The held tasks are never run, so the user id and photo pages checked below are present
        // without them.
        heldIo { screens.last().recreate() }
        val profile = (screens.last().get() as MainActivity).shown() as ProfileFragment
        assertEquals(marco, profile.firebaseId)
        // One photo page for each stored photo, in the same order.
        assertEquals(store.photosOf(marco).map { it.photoName }, profile.childFragmentManager.fragments.map { (it as ProfilePhotoFragment).photoId })
    }

    private val screens = ArrayList<ActivityController<*>>()

    @After
    fun close() = screens.forEach { it.pause().stop().destroy() }.also { RxJavaPlugins.setErrorHandler(null) }

    /**
     * Every test user is born on 1 June, so `age` can compute the age shown.
     */
    private fun man(name: String, year: Int) = store.signUp(uid(name), name, MAN, 1, LocalDate.of(year, 6, 1)).firebaseId
    /**
     * Whole years since 1 June of `year`, as the profile name label shows them.
     */
    private fun age(year: Int) = Period.between(LocalDate.of(year, 6, 1), LocalDate.now()).years

    private fun launchMain(intent: Intent? = null): MainActivity {
        // The device is placed before launch so that the list starts from a known spot, 45.0, 9.0.
        placeDevice(45.0, 9.0)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).also { screens.add(it) }.setup().get()
        waitUntil { main.shown() is UsersListFragment }
        return main
    }

    /** As a tapped card of the nearby list. */
    private fun openFromCard(main: MainActivity, id: String): View {
        waitUntil { main.shown() is UsersListFragment }
        (main.shown() as UsersListFragment).onUserChosen(UserCard().apply { firebaseId = id })
        return loaded(main, id)
    }

    private fun openProfile(main: MainActivity, id: String): View {
        AuthManager.profileToGo.accept(id)
        // The relay is answered on the main looper, so one second of idling lets the profile open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        return loaded(main, id)
    }

    private fun loaded(main: MainActivity, id: String): View {
        waitUntil { (main.shown() as? ProfileFragment)?.firebaseId == id }
        val view = main.shown()!!.requireView()
        // The name label is filled only once the profile has loaded.
        waitUntil { text(view, R.id.profileNameLabel).isNotEmpty() }
        return view
    }

    private fun chooseReason(owner: Fragment, tag: String, reason: String) {
        idle()
        val list = owner.childFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<RecyclerView>(R.id.blockDialogRecycler)
        waitUntil {
            // Each attempt idles 50 ms so that the dialog's reasons can load.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            texts(list).contains(reason)
        }
        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it) == listOf(reason) }.performClick()
    }

    private fun openChat(id: String) =
        Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("userId", id)).also { screens.add(it) }.setup().get()

    /**
     * Idles first so that a pending block has updated the message field.
     */
    private fun canWrite(chat: ChatActivity) = idle().let { chat.findViewById<View>(R.id.messagesField).isEnabled }

    private fun FragmentActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
    private fun menuItem(main: MainActivity, id: Int) = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
    private fun buttons(p: View) = listOf(R.id.profileLikeButton, R.id.profileHitButton, R.id.profileChatButton).map { p.findViewById<Button>(it) }
    private fun state(p: View) = buttons(p).map { "${it.isEnabled} ${it.alpha}" }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
}

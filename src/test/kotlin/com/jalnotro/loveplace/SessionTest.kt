/*
 * Exercises MainActivity's session handling under Robolectric: AuthUI sign-in and its failures,
 * the biometric gate, the sign-up form in EditActivity, drawer navigation, the backend re-signin
 * on every resume, and the ad banner. Tests seed the `store`, sign FirebaseAuth in as needed,
 * launch activities with the tutorial marked as watched, and wait for the fragment in
 * R.id.fragmentContainer to show where the flow landed. Android's clock is moved by hand through
 * the main looper, because Picasso batches and drawer slides only finish when time passes.
 * AuthManager's relays, credits and shouldRemoveBanner, are fed directly to check what a live or
 * closed MainActivity does with them.
 */
package com.jalnotro.loveplace

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.biometric.BiometricPrompt
import androidx.core.view.GravityCompat.START
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.appizona.yehiahd.fastsave.FastSave
import com.firebase.ui.auth.AuthUI
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.jalnotro.loveplace.activities.EditActivity
import com.jalnotro.loveplace.activities.MainActivity
import com.jalnotro.loveplace.activities.PrivacyActivity
import com.jalnotro.loveplace.base.MySmartAdBanner
import com.jalnotro.loveplace.fragments.chats.list.ChatListFragment
import com.jalnotro.loveplace.fragments.notifications.NotificationsFragment
import com.jalnotro.loveplace.fragments.signup.SignupFragment
import com.jalnotro.loveplace.fragments.travelslist.TravelsListFragment
import com.jalnotro.loveplace.fragments.userlist.UsersListFragment
import com.jalnotro.loveplace.fragments.userprofile.ProfileFragment
import com.jalnotro.loveplace.fragments.userprofile.edit.ProfileEditFragment
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.utils.SelectOption
import com.jalnotro.lovewebservices.WsClient
import com.thejuki.kformmaster.model.BaseFormElement
import com.thejuki.kformmaster.model.FormPickerDateElement
import com.thejuki.kformmaster.model.FormPickerDropDownElement
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt
import org.robolectric.util.ReflectionHelpers.getField
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDate
import java.time.Year
import java.util.Locale
import java.util.concurrent.Executor
import javax.imageio.ImageIO

/** Sign in, biometric gate, sign up, drawer, session refresh, ad banner. */
@Suppress("UNCHECKED_CAST")
class SessionTest : AppTest() {

    private fun launch(intent: Intent? = null): MainActivity {
        // Every launch first marks the tutorial as watched, so the tests start from the state
        // after it.
        AuthManager.tutorialWatched = true
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Null until MainActivity puts its first screen into the container.
     */
    private fun shown(a: FragmentActivity) = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
    private fun header(main: MainActivity) = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
    /**
     * The banner is the single MySmartAdBanner among the container's siblings; single fails if
     * there is none or more than one.
     */
    private fun banner(main: MainActivity) = (main.findViewById<View>(R.id.fragmentContainer).parent as ViewGroup)
        .let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.filterIsInstance<MySmartAdBanner>().single()
    private fun later(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The credits the backend reports for whichever user it last signed in, used to see whose
     * session is current.
     */
    private fun credits() = WsClient.webServices.getCredits().blockingFirst().result

    /** Robolectric draws no frames: past the slide's time, one frame's scroll ends the drawer's slide. */
    private fun settle(drawer: DrawerLayout) {
        // A full second is past the slide's duration whether it opens or closes.
        later(1000)
        drawer.computeScroll()
        idle()
    }

    /** A form's elements, from its rows on screen (each row is tagged with its element). */
    private fun rows(a: FragmentActivity, recycler: Int): List<BaseFormElement<Any>> {
        // Idling first lets the form bind its rows before they are read; the unchecked cast is
        // allowed by the class's @Suppress.
        idle()
        val list = a.findViewById<RecyclerView>(recycler)
        return (0 until list.childCount).map { list.getChildAt(it).tag as BaseFormElement<Any> }
    }

    private fun choice(e: BaseFormElement<*>) = e as FormPickerDropDownElement<SelectOption>
    private fun offered(e: BaseFormElement<*>) = choice(e).options!!.map { it.title to it.value }
    private fun openSignup() = Robolectric.buildActivity(EditActivity::class.java, Intent().putExtra("editType", "signup")).setup().get()

    @Test
    fun signInStandInThenBackendFillsDrawerAndShowsNearby() {
        val id = uid("anna")
        store.signUp(id, "Anna", 2, 1, LocalDate.of(1995, 5, 5)).credits = 23
        // A 7 by 7 RGB PNG, type 1 being TYPE_INT_RGB; its width later identifies it in the drawer
        // header.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(7, 7, 1), "png", it) }.toByteArray()
        store.addPhoto(id, png, "image/png")
        val main = launch()
        val request = shadowOf(main).nextStartedActivityForResult
        // Sign-in is an AuthUI activity started for a result, with request code 38.
        assertEquals(AuthUI.ACTION_SIGN_IN to 38, request.intent.action to request.requestCode)

        FirebaseAuth.getInstance().signIn(id, "Anna Bianchi")
        // The result is delivered only after FirebaseAuth holds the user, as a completed sign-in
        // would leave it.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        waitUntil { shown(main) is UsersListFragment }
        assertEquals(id, AuthManager.currentUser!!.firebaseId)
        val header = header(main)
        assertEquals("Anna", header.findViewById<TextView>(R.id.navViewTitle).text.toString())
        // The age shown is the current year minus the birth year, with no regard to month or day.
        assertEquals("${Year.now().value - 1995} years old", header.findViewById<TextView>(R.id.navViewSubtitle).text.toString())
        assertEquals("23", header.findViewById<Button>(R.id.creditsButton).text.toString())
        // Picasso hands its results over in batches 200 ms (of Android's clock) apart.
        waitUntil { later(200); (header.findViewById<ImageView>(R.id.navViewImage).drawable as? BitmapDrawable)?.bitmap?.width == 7 }
        assertEquals(View.VISIBLE, banner(main).visibility)
    }

    @Test
    fun signinOutcomesAndCancelledSignIn() {
        var main = launch()
        // Cancelling sign-in closes the app.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(main.isFinishing)

        // Unknown to the backend: MUST_SIGNUP opens the sign-up screen.
        FirebaseAuth.getInstance().signIn(uid("new"), "Nora")
        main = launch()
        waitUntil { main.isFinishing }
        // After MUST_SIGNUP, MainActivity finishes and hands over to EditActivity with editType
        // "signup".
        val next = shadowOf(main).nextStartedActivity
        assertEquals(EditActivity::class.java.name to "signup", next.component!!.className to next.getStringExtra("editType"))

        // Any other failure (no id: INVALID_PARAMETERS): Retry asks again, Cancel closes.
        FirebaseAuth.getInstance().signOut()
        main = launch()
        // Called directly while no FirebaseAuth user exists, so the backend refuses for a missing
        // id.
        main.authenticate()
        waitUntil { getLatestAlertDialog() != null }
        val dialog = getLatestAlertDialog()
        assertEquals("INVALID_PARAMETERS", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Retry shows a new dialog instance, so identity and not equality tells the retry
        // happened.
        waitUntil { getLatestAlertDialog() !== dialog }
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun biometricSuccessEntersApp() {
        // The FastSave "biometric" flag set from the privacy screen is what makes launch ask for
        // the prompt.
        FastSave.getInstance().saveBoolean("biometric", true)
        signIn(uid("bio"))
        val main = launch()
        waitUntil { getCurrentPrompt() != null }
        assertEquals("Exit app", getCurrentPrompt()!!.negativeButtonText.toString())
        idle()
        // Nothing is shown behind the prompt until it succeeds.
        assertNull(shown(main))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil { shown(main) is UsersListFragment }
    }

    @Test
    fun biometricNoSensorEntersAppAndExitCloses() {
        FastSave.getInstance().saveBoolean("biometric", true)
        signIn(uid("bio"))
        // Missing hardware and no enrolled biometrics both let the user in, on a fresh launch
        // each.
        for (code in listOf(BiometricPrompt.ERROR_HW_NOT_PRESENT, BiometricPrompt.ERROR_NO_BIOMETRICS)) {
            val main = launch()
            waitUntil { getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(code, "none")
            waitUntil { shown(main) is UsersListFragment }
        }
        val main = launch()
        waitUntil { getCurrentPrompt() != null }
        // The user taps "Exit app", the prompt's negative button.
        val exit = getField<Any>(getCurrentPrompt(), "mNegativeButtonInfo")
        getField<Executor>(exit, "executor").execute {
            getField<DialogInterface.OnClickListener>(exit, "listener").onClick(null, DialogInterface.BUTTON_NEGATIVE)
        }
        waitUntil { main.isFinishing }
        // Exiting finishes the activity without ever showing a screen.
        assertNull(shown(main))
    }

    @Test
    fun signupFormCreatesAccountThenProfileThenMainSignsIn() {
        val id = uid("maria")
        FirebaseAuth.getInstance().signIn(id, "Maria Rossi")
        val edit = openSignup()
        val form = rows(edit, R.id.signupFormRecycler)
        val button = edit.findViewById<Button>(R.id.signupButton)
        // A two-word display name fills the name field with its first word only; a null name
        // leaves it empty.
        assertEquals("Maria", form[0].value)
        assertFalse(button.isEnabled)
        (form[1] as FormPickerDateElement).setDate(1996, 2, 14)
        choice(form[2]).selectOption(1)
        // With gender option 1 (stored as sex 2) the liked choices are Men for 1 and Women for 3;
        // picking 0 stores orientation 1.
        assertEquals(listOf("Men" to 1, "Women" to 3), offered(form[3]))
        choice(form[3]).selectOption(0)
        // The button only enables once name, gender and liked sex are all set.
        assertTrue(button.isEnabled)

        button.performClick()
        // A successful sign-up replaces the form with the profile editor in the same activity.
        waitUntil { shown(edit) is ProfileEditFragment }
        val user = store.user(id)!!
        assertEquals(listOf("Maria", 2, 1, LocalDate.of(1996, 3, 14)), listOf(user.firstName, user.sex, user.sexOrientation, user.birthday))
        edit.findViewById<Button>(R.id.profileEditSave).performClick()
        waitUntil { edit.isFinishing }
        val next = shadowOf(edit).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = launch(next)
        // The MainActivity started by sign-up already has the user and does not ask AuthUI again.
        assertNotEquals(AuthUI.ACTION_SIGN_IN, shadowOf(main).nextStartedActivityForResult?.intent?.action)
        waitUntil { shown(main) is UsersListFragment }
    }

    @Test
    fun changedGenderKeepsTheLikedSexAndTheBirthdayGoesInWesternDigits() {
        val id = uid("lina")
        FirebaseAuth.getInstance().signIn(id, "Lina")
        // Under the Arabic locale the birthday must still reach the store as the same date.
        withLocale(Locale("ar")) {
            val edit = openSignup()
            val form = rows(edit, R.id.signupFormRecycler)
            (form[1] as FormPickerDateElement).setDate(1996, 2, 14)
            choice(form[2]).selectOption(0)
            choice(form[3]).selectOption(0)
            // Women was liked under gender 0 (value 1); after switching to gender 1 the same
            // choice is kept and stored as 3.
            choice(form[2]).selectOption(1)
            edit.findViewById<Button>(R.id.signupButton).performClick()
            waitUntil { shown(edit) is ProfileEditFragment }
        }
        assertEquals(listOf(2, 3, LocalDate.of(1996, 3, 14)), store.user(id)!!.let { listOf(it.sex, it.sexOrientation, it.birthday) })
    }

    @Test
    fun signupNeedsNameGenderAndLikeAndShowsRefusal() {
        val id = uid("marco")
        FirebaseAuth.getInstance().signIn(id, null)
        val edit = openSignup()
        val form = rows(edit, R.id.signupFormRecycler)
        val button = edit.findViewById<Button>(R.id.signupButton)
        assertEquals("", form[0].value)
        choice(form[2]).selectOption(0)
        // With gender option 0 the liked list is Women for 1 and Men for 2, the reverse of gender
        // 1's list.
        assertEquals(listOf("Women" to 1, "Men" to 2), offered(form[3]))
        assertFalse(button.isEnabled)
        choice(form[3]).selectOption(1)
        assertFalse(button.isEnabled)
        // A name of only spaces counts as missing.
        form[0].value = "  "
        assertFalse(button.isEnabled)
        form[0].value = "Marco"
        assertTrue(button.isEnabled)

        // A refused signUp (already registered) shows its error; signin is not asked.
        store.signUp(id, "Marco", 1, 2, LocalDate.of(1990, 1, 1))
        button.performClick()
        waitUntil { getLatestAlertDialog() != null }
        assertEquals("ALREADY_REGISTERED", shadowOf(getLatestAlertDialog()).message.toString())
        // The refusal leaves the sign-up form shown and no user in AuthManager.
        assertTrue(shown(edit) is SignupFragment && AuthManager.currentUser == null)
    }

    @Test
    fun drawerSwapsScreensStartsIntentsAndClosesOnBack() {
        val id = uid("dora")
        signIn(id)
        val main = launch()
        waitUntil { shown(main) is UsersListFragment }
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opens the drawer without animation, then fires the item as a tap would.
        fun pick(item: Int) {
            drawer.openDrawer(START, false)
            main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        }
        for ((item, screen) in listOf(R.id.nav_chats to ChatListFragment::class, R.id.nav_travels to TravelsListFragment::class,
                R.id.nav_notifications to NotificationsFragment::class, R.id.nav_nearby to UsersListFragment::class)) {
            val before = shown(main)
            pick(item)
            later(200)
            // 200 ms after the tap the screen is still the old one; it only changes once the
            // drawer has finished closing.
            assertSame(before, shown(main))
            settle(drawer)
            assertFalse(drawer.isDrawerOpen(START))
            assertTrue(screen.isInstance(shown(main)) && shown(main) !== before)
        }
        // Rate opens the store's details page for the app's package rather than swapping a screen.
        pick(R.id.nav_send)
        settle(drawer)
        val rate = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "market://details?id=com.jalnotro.loveplace", rate.action to rate.dataString)
        pick(R.id.nav_share)
        settle(drawer)
        val share = shadowOf(main).nextStartedActivity
        // Share is wrapped in a chooser; the ACTION_SEND sits in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action)

        drawer.openDrawer(START, false)
        header(main).performClick()
        settle(drawer)
        // The header opens the profile of the signed-in user.
        assertEquals(id, (shown(main) as ProfileFragment).firebaseId)
        header(main).findViewById<Button>(R.id.creditsButton).performClick()
        idle()
        // The credits button shows a fragment tagged "credits" rather than replacing the screen.
        assertNotNull(main.supportFragmentManager.findFragmentByTag("credits"))

        drawer.openDrawer(START, false)
        // Back with the drawer open only closes the drawer; a second back finishes the activity.
        main.onBackPressed()
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(START) || main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun everyResumeSignsTheUserInAgain() {
        val id = uid("rita")
        // The two users are told apart by credits: 31 for this one, 10 for the other as read back
        // below.
        store.signUp(id, "Rita", 2, 1, LocalDate.of(1990, 1, 1)).credits = 31
        val other = uid("other")
        signIn(other)
        FirebaseAuth.getInstance().signIn(id, "Rita")
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup()
        // Opening PrivacyActivity signs the FirebaseAuth user in with the backend, moving its
        // session to this user.
        waitUntil { credits() == 31 }
        // A direct signin as the other user moves the backend session away, so credits drop to 10.
        WsClient.webServices.signin(hashMapOf("firebaseId" to other)).blockingFirst()
        assertEquals(10, credits())
        // Pause and resume alone sign the FirebaseAuth user in again.
        privacy.pause().resume()
        waitUntil { credits() == 31 }
    }

    @Test
    fun aClosedMainScreenFollowsNeitherCreditsNorBanner() {
        signIn(uid("gone"))
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        waitUntil { shown(main) is UsersListFragment }
        screen.pause().stop().destroy()
        // After destroy, new credits and a banner removal must leave the header at 10 and the
        // banner alive.
        AuthManager.credits.accept(77)
        AuthManager.shouldRemoveBanner.accept(true)
        assertEquals("10", header(main).findViewById<Button>(R.id.creditsButton).text.toString())
        assertFalse(banner(main).isDestroyed)
    }

    @Test
    fun bannerGoesForUserWithoutBanner() {
        // Turning bannerEnabled off on the signed-in user makes AuthManager ask for removal, which
        // destroys and hides the banner.
        signIn(uid("nob")).bannerEnabled = false
        val main = launch()
        waitUntil { AuthManager.currentUser != null }
        assertTrue(AuthManager.shouldRemoveBanner.value!! && banner(main).isDestroyed)
        assertEquals(View.GONE, banner(main).visibility)
    }
}

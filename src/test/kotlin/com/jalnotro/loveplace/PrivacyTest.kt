/*
 * Drives the privacy screen and the delete-account flow through real activities under Robolectric,
 * checking both what the screen shows and what the `store` backend ends up holding. Each test
 * signs a user in, seeds server state through `store`, builds the activity, taps views or menu
 * items, and waits with waitUntil or idle for the asynchronous replies. Refused backend calls are
 * produced by deleting the account in `store` just before the action, so the next request fails.
 * Logout and account deletion both end in assertRestartAtSignIn, which follows the restart into a
 * fresh MainActivity. The reason-to-text mapping of DeleteConfirmViewModel is also checked
 * directly, without a screen.
 */
package com.jalnotro.loveplace

import android.app.Activity
import android.app.AlertDialog
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager.FEATURE_FINGERPRINT
import android.content.res.Resources
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.appizona.yehiahd.fastsave.FastSave
import com.firebase.ui.auth.AuthUI
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.jalnotro.loveplace.R.string.*
import com.jalnotro.loveplace.activities.MainActivity
import com.jalnotro.loveplace.activities.PrivacyActivity
import com.jalnotro.loveplace.fragments.userprofile.privacy.PrivacyFragment
import com.jalnotro.loveplace.fragments.userprofile.delete.confirm.DeleteConfirmViewModel
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.lovewebservices.objects.DeleteReason
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The privacy screen, opened from the own profile's menu. */
class PrivacyTest : AppTest() {

    @Test
    fun ownProfileMenuOpensPrivacyThatLoadsSavesAndCloses() {
        val id = uid("privacy")
        signIn(id)
        // The server starts with the hide setting on, so the hide checkbox only turns checked once
        // the load has answered; the wait at the checkbox below relies on that.
        store.setPrivacy(id, true)
        // Reporting a fingerprint feature is what enables the biometric checkbox; the second test
        // reports it missing and expects the box disabled.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(FEATURE_FINGERPRINT, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity signs in asynchronously, so the drawer header is only tapped after
        // AuthManager holds the user.
        waitUntil { AuthManager.currentUser != null }
        // The header opens the user's own profile, whose toolbar menu carries the privacy item
        // used next.
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        idle()
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.myProfilePrivacy, 0)
        // The privacy item starts a separate activity, so its intent is caught and PrivacyActivity
        // is built from it.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, intent.component!!.className)
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup().get()
        val hide = privacy.findViewById<CheckBox>(R.id.privacyHideCheckbox)
        val biometric = privacy.findViewById<CheckBox>(R.id.privacyTouchIdCheckbox)
        // Waiting for the loaded value first means the taps below start from the server's state:
        // hide goes from true to false.
        waitUntil { hide.isChecked }
        assertTrue(biometric.isEnabled)
        biometric.performClick()
        hide.performClick()
        save(privacy)
        // Only a successful save finishes the activity, so finishing marks the end of the server
        // round trip.
        waitUntil { privacy.isFinishing }
        assertFalse(store.user(id)!!.notificationsPrivacy)
        // The biometric choice lives on the device under the FastSave key "biometric" rather than
        // on the server.
        assertTrue(FastSave.getInstance().getBoolean("biometric", false))
    }

    @Test
    fun noFingerprintFailedSaveEulaAndLogout() {
        val id = uid("privacy")
        signIn(id)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(FEATURE_FINGERPRINT, false)
        // Built without an intent, unlike the first test, since only this screen's own behaviour
        // is under test.
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        assertFalse(privacy.findViewById<CheckBox>(R.id.privacyTouchIdCheckbox).isEnabled)
        // With the account gone the save is refused, which must show preferences_save_fail and
        // leave the screen open.
        store.deleteAccount(id, "")
        save(privacy)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(privacy.getString(R.string.preferences_save_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(privacy.isFinishing)

        privacy.findViewById<Button>(R.id.privacyEula).performClick()
        val eula = shadowOf(privacy).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, eula.action)
        // Only the action and the https scheme of the EULA intent are checked, not the address
        // itself.
        assertEquals("https", eula.data!!.scheme)

        // Logout must clear FirebaseAuth's user as well as restart the app at sign-in.
        privacy.findViewById<Button>(R.id.privacyLogout).performClick()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertRestartAtSignIn(privacy)
    }

    @Test
    fun aSettingThatDidNotLoadIsNotSavedOverTheServersOne() {
        val id = uid("privacy")
        signIn(id)
        store.setPrivacy(id, true)
        // Switching FirebaseAuth to an id the store does not know makes the screen's load fail, so
        // the hide checkbox never receives the server's true.
        FirebaseAuth.getInstance().signIn(uid("unknown"))
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Clearing the load's error dialog makes the next wait pass only on a dialog raised by the
        // save.
        ShadowAlertDialog.reset()
        save(privacy)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(privacy.getString(R.string.preferences_save_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The server's true survives, so a checkbox that never loaded was not written over the
        // stored value.
        assertTrue(store.user(id)!!.notificationsPrivacy)
    }

    @Test
    fun aFailedSaveAnsweringAfterTheScreenClosedIsDropped() {
        val id = uid("privacy")
        signIn(id)
        store.setPrivacy(id, true)
        // The controller is kept, not just the activity, so the test can drive the lifecycle down
        // to destroy.
        val screen = Robolectric.buildActivity(PrivacyActivity::class.java).setup()
        waitUntil { screen.get().findViewById<CheckBox>(R.id.privacyHideCheckbox).isChecked }
        store.deleteAccount(id, "")
        // This list must still be empty at the end: a failure arriving after destroy may not
        // surface here.
        val errors = rxErrors()
        // heldIo runs the save but hands back the work it held, so the reply can be released after
        // the screen is gone.
        val held = heldIo { save(screen.get()) }
        screen.pause().stop().destroy()
        // Running the held work now delivers the refused save to an already destroyed screen.
        held.forEach { it.run() }
        idle()
        assertEquals(emptyList<Throwable>(), errors)
    }

    /**
     * The privacy screen's bar is the support action bar, found by the appcompat action_bar id
     * rather than R.id.toolbar.
     */
    private fun save(privacy: Activity) =
        privacy.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.performIdentifierAction(R.id.menuDone, 0)
}

/** The activity started MainActivity with a cleared task, and MainActivity asks for sign-in. */
private fun assertRestartAtSignIn(from: Activity) {
    val restart = shadowOf(from).nextStartedActivity
    assertEquals(MainActivity::class.java.name, restart.component!!.className)
    // Masking the flags lets the intent carry other flags too, while both CLEAR_TASK and NEW_TASK
    // must be set.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, restart.flags and (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
    // The restarted MainActivity finds no signed-in user and must start AuthUI's sign-in.
    val main = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
    assertEquals(AuthUI.ACTION_SIGN_IN, shadowOf(main).nextStartedActivity.action)
}

/**
 * Reads a whole asset file as text with Kotlin's default UTF-8 reader, for comparison with the
 * confirm screen's warning.
 */
private fun asset(name: String) = RuntimeEnvironment.getApplication().assets.open(name).reader().readText()

/** Deleting the account, from the privacy screen's "delete account". */
class DeleteAccountTest : AppTest() {

    @Test
    fun reasonThenConfirmDeletesAccountAndRestartsAtSignIn() {
        val id = uid("delete")
        signIn(id)
        // openReason taps "delete account" and then the reason cell with this label, leaving the
        // confirm screen shown.
        val privacy = openReason("I found someone here")
        assertEquals(privacy.getString(congratulations_title), text(privacy, R.id.deleteConfirmTitle))
        assertEquals(privacy.getString(congratulations_loveplace), text(privacy, R.id.deleteConfirmSubtitle))
        // The warning text must match the English asset word for word.
        assertEquals(asset("delete_en.txt"), text(privacy, R.id.deleteConfirmMessage))
        privacy.findViewById<Button>(R.id.deleteConfirmButton).performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertNull(store.user(id))
        // The stored reason is the code behind the tapped label, here "delete.findhere", not the
        // label; filtering by firebaseId keeps only this user's deletions.
        assertEquals(listOf("delete.findhere"), store.deletions().filter { it.firebaseId == id }.map { it.reason })
        assertNull(FirebaseAuth.getInstance().currentUser)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(privacy.getString(account_deleted_message), shadowOf(dialog).message)
        // The restart at sign-in waits for the dialog's positive button, not for the deletion
        // itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertRestartAtSignIn(privacy)
    }

    @Test
    fun refusedDeletionShowsErrorAndKeepsSignIn() {
        val id = uid("delete")
        signIn(id)
        val privacy = openReason("Someone is stalking me")
        // Deleting the account in store first makes the confirm request fail with
        // NOT_AUTHENTICATED, shown as the alert's message.
        store.deleteAccount(id, "")
        privacy.findViewById<Button>(R.id.deleteConfirmButton).performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(privacy.getString(error), alert.title)
        assertEquals("NOT_AUTHENTICATED", alert.message)
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        // The only deletion is the one made at the top of this test with an empty reason, so the
        // refused confirm recorded none.
        assertEquals(listOf(""), store.deletions().filter { it.firebaseId == id }.map { it.reason })
    }

    @Test
    fun titlesByReasonAndWarningFallsBackToEnglish() {
        val app = RuntimeEnvironment.getApplication()
        val sorry = apologizes_title to apologizes_message
        // The three complaint codes share the apology texts, the two found-someone codes differ
        // only in subtitle, and an unknown code such as "other" gets empty_string for both.
        val cases = mapOf("delete.offensive" to sorry, "delete.stalking" to sorry, "delete.privacy" to sorry,
            "delete.findhere" to (congratulations_title to congratulations_loveplace),
            "delete.findotherapp" to (congratulations_title to congratulations_other), "other" to (empty_string to empty_string))
        for ((code, texts) in cases) {
            // The view model is set up with the application context directly, so no screen is
            // involved.
            val model = DeleteConfirmViewModel().apply { setup(app, DeleteReason().apply { reason = code }) }
            // Passing the code as the assertion message makes a failing case name its reason code.
            assertEquals(code, texts, model.deleteTitle.value to model.deleteSubtitle.value)
        }
        // A context whose resources answer "fr" for the language string and behave as the app's
        // for everything else.
        val french = object : ContextWrapper(app) {
            val res = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                override fun getString(id: Int) = if (id == language) "fr" else super.getString(id)
            }
            override fun getResources() = res
        }
        val model = DeleteConfirmViewModel().apply { setup(french, DeleteReason()) }
        // With the language reported as French, the warning still equals the English asset text.
        assertEquals(asset("delete_en.txt"), model.deleteWarning.value)
    }

    /** The system restores the confirm screen (its view made anew) before the activity shows its first screen. */
    @Test
    fun confirmScreenRestoredBySystemStartsAgain() {
        signIn(uid("delete"))
        val screen = Robolectric.buildActivity(PrivacyActivity::class.java).setup()
        openReason("I found someone here", screen.get())
        // After recreation the container holds PrivacyFragment again rather than the confirm
        // screen that was open.
        screen.recreate()
        assertTrue(screen.get().supportFragmentManager.findFragmentById(R.id.fragmentContainer) is PrivacyFragment)
    }

    private fun text(privacy: PrivacyActivity, id: Int) = privacy.findViewById<TextView>(id).text.toString()

    // The default builds a fresh PrivacyActivity; the recreate test passes its own so it keeps the
    // controller.
    private fun openReason(label: String, privacy: PrivacyActivity = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()): PrivacyActivity {
        privacy.findViewById<Button>(R.id.privacyDeleteAccount).performClick()
        idle()
        val list = privacy.findViewById<RecyclerView>(R.id.deleteAccountRecycler)
        waitUntil { list.adapter != null }
        // The list has no child views until measured and laid out; the spec 0 is UNSPECIFIED, and
        // the 1000 by 2000 layout leaves room for every reason cell.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        val cells = (0 until list.childCount).map { list.getChildAt(it) as TextView }
        // Cells must show the store's reasons by localizedReason, in the store's order.
        assertEquals(store.deleteReasons().map { it.localizedReason }, cells.map { it.text.toString() })
        // single fails if the label is missing or appears twice.
        cells.single { it.text == label }.performClick()
        idle()
        return privacy
    }
}

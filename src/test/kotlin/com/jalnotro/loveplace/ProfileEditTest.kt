/*
 * Drives the profile editor in EditActivity under Robolectric: the kformmaster form of profile
 * fields and the strip of photo cells above it. Form rows are looked up by title through the
 * BaseFormElement tag on each row view, read and typed through FormBuildHelper.VALUE_VIEW_ID, and
 * picker rows are answered by clicking an item of the platform dialog they open. Photo cells are
 * found by adapter position, and the width of the test PNG each one shows tells which photo sits
 * where. Tests seed the `store`, edit, then check both the stored user and the screens; refusals
 * come from deleting the account before acting. The tall screen qualifier matters because rows
 * only sees rows the RecyclerView has laid out.
 */
package com.jalnotro.loveplace

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.jalnotro.loveplace.activities.EditActivity
import com.google.android.material.navigation.NavigationView
import com.jalnotro.loveplace.activities.MainActivity
import com.jalnotro.loveplace.fragments.userprofile.edit.ProfileEditFragment
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.lovewebservices.WsClient
import com.miguelbcr.ui.rx_paparazzo2.PaparazzoFragment
import com.nowfal.kdroidext.kex.replaceFragment
import com.thejuki.kformmaster.helper.FormBuildHelper
import com.thejuki.kformmaster.model.BaseFormElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.NOT_AUTHENTICATED
import java.io.File
import java.time.Duration

/** Editing one's own profile, and its photo strip. */
@Config(qualifiers = "w400dp-h2000dp")
class ProfileEditTest : AppTest() {

    @Test
    fun ownProfileEditIsPrefilledSavedAndShown() {
        val uid = uid("anna")
        signIn(uid)
        // Stored codes come back as names in the form below: eyes 2 is "Green", hair size 3
        // "Medium", hair colour 1 "Black", smoker true "Yes", drinking false "No".
        store.updateProfile(uid, bio = "Old bio", eyesColor = 2, hairColor = 1, hairSize = 3, smoker = true,
            drinking = false, currentJob = "Baker", lastStudy = "School", hobby = "Chess")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { AuthManager.currentUser != null }
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        // The edit item only appears in the toolbar once the own profile has loaded, hence both
        // waits.
        waitUntil { main.findViewById<TextView>(R.id.profileBioLabel)?.text?.toString() == "Old bio" }
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        waitUntil { toolbar.menu.findItem(R.id.myProfileEdit) != null }
        toolbar.menu.performIdentifierAction(R.id.myProfileEdit, 0)
        val toEdit = shadowOf(main).nextStartedActivity
        // The "profile" editType is what makes EditActivity open the edit form.
        assertEquals("profile", toEdit.getStringExtra("editType"))

        val edit = Robolectric.buildActivity(EditActivity::class.java, toEdit).setup().get()
        // The form fills asynchronously, so the bio row is polled until it shows the server's
        // value.
        waitUntil { rows(edit)[edit.getString(R.string.profile_biography)]?.let { value(it) } == "Old bio" }
        assertEquals(listOf("Green", "Medium", "Black", "Baker", "Chess", "School", "Yes", "No"),
            listOf(R.string.profile_eyes_color, R.string.hair_size, R.string.hair_color, R.string.profile_current_job,
                R.string.profile_hobby, R.string.profile_studies, R.string.profile_smoker_edit, R.string.profile_alcohol_edit).map { value(row(edit, it)) })

        type(row(edit, R.string.profile_biography), "New bio")
        // For colours and hair size the picked index is the stored code: eyes 3, hair size 4, hair
        // colour 2, as read back from store below.
        pick(row(edit, R.string.profile_eyes_color), 3)
        pick(row(edit, R.string.hair_size), 4)
        pick(row(edit, R.string.hair_color), 2)
        type(row(edit, R.string.profile_current_job), "Pilot")
        type(row(edit, R.string.profile_hobby), "Golf")
        type(row(edit, R.string.profile_studies), "University")
        // For the yes/no rows index 0 means true and index 1 false, so smoker becomes false and
        // drinking true.
        pick(row(edit, R.string.profile_smoker_edit), 1)
        pick(row(edit, R.string.profile_alcohol_edit), 0)
        edit.findViewById<View>(R.id.profileEditSave).performClick()
        waitUntil { edit.isFinishing }

        val user = store.user(uid)!!
        assertEquals(listOf<Any?>("New bio", 3, 4, 2, "Pilot", "Golf", "University", false, true),
            listOf(user.bio, user.eyesColor, user.hairSize, user.hairColor, user.currentJob, user.hobby, user.lastStudy, user.smoker, user.drinking))
        // A successful save also shows this toast and finishes the editor.
        assertEquals("Profile updated.", ShadowToast.getTextOfLatestToast())
        waitUntil { main.findViewById<TextView>(R.id.profileBioLabel).text.toString() == "New bio" }
        val info = main.findViewById<RecyclerView>(R.id.profileRecyclerView)
        // The profile list refreshes asynchronously; eyes code 3 now reads "Blue", and containsAll
        // ignores the rows' order.
        waitUntil {
            val texts = (0 until info.childCount).map { info.getChildAt(it).findViewById<TextView>(R.id.profileInfoSubtitle).text.toString() }
            texts.containsAll(listOf("Blue", "Pilot", "Golf", "University"))
        }
    }

    @Test
    fun newAccountSaveSendsUntouchedValuesAndOpensMain() {
        val uid = uid("dana")
        // Opened with no editType extra; the new-account fragment is put in by hand after the
        // profile is seeded.
        val edit = openEditor(uid, null)
        store.updateProfile(uid, bio = "Hi", hairSize = 1, smoker = false, drinking = true)
        edit.replaceFragment(ProfileEditFragment.newAccountInstance(), R.id.fragmentContainer)
        waitUntil { rows(edit)[edit.getString(R.string.profile_biography)]?.let { value(it) } == "Hi" }
        // Untouched values show as "-" for eyes and the name of the code for the rest, hair size 1
        // being "Bald".
        assertEquals(listOf("-", "Bald", "No", "Yes"), listOf(R.string.profile_eyes_color, R.string.hair_size,
            R.string.profile_smoker_edit, R.string.profile_alcohol_edit).map { value(row(edit, it)) })
        pick(row(edit, R.string.profile_smoker_edit), 0)
        edit.findViewById<View>(R.id.profileEditSave).performClick()
        waitUntil { edit.isFinishing }

        // In new-account mode saving goes on to MainActivity instead of just closing.
        assertEquals(MainActivity::class.java.name, shadowOf(edit).nextStartedActivity.component!!.className)
        val user = store.user(uid)!!
        // Untouched eyes and hair colour are sent as 0, untouched hair size and drinking keep
        // their seeded values, and smoker index 0 becomes true.
        assertEquals(listOf<Any?>("Hi", 0, 1, 0, true, true), listOf(user.bio, user.eyesColor, user.hairSize, user.hairColor, user.smoker, user.drinking))
    }

    @Test
    fun photoStripAddsFromGalleryAndCameraMakesProfilePictureAndDeletes() {
        val uid = uid("bea")
        val edit = openEditor(uid)
        waitUntil { cell(edit, 0) != null }
        cell(edit, 0)!!.performClick()
        // Item 2 of the picker starts no activity, so nothing is waiting for a result.
        choose(2)
        idle()
        assertNull(shadowOf(edit).nextStartedActivityForResult)

        cell(edit, 0)!!.performClick()
        choose(0)
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The gallery answers with a 7-pixel-wide PNG, which then appears in cell 1 right after
        // cell 0.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png(edit, 7))))
        waitUntil { shownWidth(cell(edit, 1)) == 7 }

        // Granting the camera permission lets the camera item launch the capture intent straight
        // away.
        shadowOf(edit.application).grantPermissions(Manifest.permission.CAMERA)
        cell(edit, 0)!!.performClick()
        choose(1)
        val shot = shadowOf(edit).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        val output = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture result carries no data, so the 9-pixel PNG is written to the file behind
        // EXTRA_OUTPUT, inside PaparazzoFragment's images directory, before the result arrives.
        png(edit, 9).copyTo(File(PaparazzoFragment.imagesDir(edit), output.lastPathSegment!!), overwrite = true)
        shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, null)
        waitUntil { shownWidth(cell(edit, 2)) == 9 }
        val (first, second) = store.photosOf(uid)
        // The first uploaded photo became the profile picture.
        assertTrue(first.profilePicture)

        cell(edit, 2)!!.performClick()
        choose(0)
        // Item 0 on an existing photo makes it the profile picture, which takes the flag from the
        // first photo.
        waitUntil { store.photosOf(uid)[1].profilePicture && ShadowToast.getTextOfLatestToast() == edit.getString(R.string.done) }
        assertFalse(store.photosOf(uid)[0].profilePicture)
        cell(edit, 1)!!.performClick()
        choose(1)
        // Item 1 on a photo deletes it: cell 2 disappears and cell 1 now shows the 9-pixel photo.
        waitUntil { cell(edit, 2) == null && shownWidth(cell(edit, 1)) == 9 }
        assertEquals(listOf(second.photoName), store.photosOf(uid).map { it.photoName })
    }

    @Test
    fun refusedUploadAndSaveShowTheError() {
        val uid = uid("cleo")
        val edit = openEditor(uid)
        // Both the strip and the form must be loaded before the account is deleted, or loading
        // itself would fail.
        waitUntil { cell(edit, 0) != null && rows(edit).isNotEmpty() }
        store.deleteAccount(uid, "")

        cell(edit, 0)!!.performClick()
        choose(0)
        val pick = shadowOf(edit).nextStartedActivityForResult
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png(edit, 5))))
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Error!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // The refused upload adds no cell after the add cell.
        assertNull(cell(edit, 1))

        type(row(edit, R.string.profile_hobby), "Golf")
        edit.findViewById<View>(R.id.profileEditSave).performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The refused save shows the backend's NOT_AUTHENTICATED code and leaves the editor open.
        assertEquals(NOT_AUTHENTICATED, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(edit.isFinishing)
    }

    /** Signs [uid] in as MainActivity does and opens EditActivity with [editType]. */
    private fun openEditor(uid: String, editType: String? = "profile"): EditActivity {
        signIn(uid)
        // EditActivity is opened without going through MainActivity, so AuthManager's user is
        // filled from a blocking backend signin.
        AuthManager.currentUser = WsClient.webServices.signin(hashMapOf("firebaseId" to uid)).blockingFirst().result
        val intent = Intent(RuntimeEnvironment.getApplication(), EditActivity::class.java)
        // With a null editType the extra is left out entirely.
        editType?.let { intent.putExtra("editType", it) }
        return Robolectric.buildActivity(EditActivity::class.java, intent).setup().get()
    }

    /**
     * Null when the list or the holder for that position is absent; position 0 is the cell that
     * opens the picker, photos follow from position 1.
     */
    private fun cell(activity: Activity, position: Int) =
        activity.findViewById<RecyclerView>(R.id.profileEditPhotosRecycler)?.findViewHolderForAdapterPosition(position)?.itemView

    /** The width of the image Picasso shows in [cell]; Picasso hands results over in 200 ms batches, so time moves on. */
    private fun shownWidth(cell: View?): Int? {
        // Each call moves Android's clock 50 ms, so a waitUntil loop reaches Picasso's next batch
        // after about four polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return (cell?.findViewById<ImageView>(R.id.photoImage)?.drawable as? BitmapDrawable)?.bitmap?.width
    }

    /** Taps item [index] of the app's picker dialog. */
    private fun choose(index: Int) {
        // The photo picker is an androidx AlertDialog, while pick below casts the form's pickers
        // to the platform AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, index, 0)
    }

    private fun png(activity: Activity, width: Int): File {
        val file = File(activity.cacheDir, "pick-$width.png")
        // Each file is width by 3 pixels and named after its width, so the same width overwrites
        // the same file.
        file.outputStream().use { Bitmap.createBitmap(width, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun rows(activity: Activity): Map<String, View> {
        val recycler = activity.findViewById<RecyclerView>(R.id.profileEditRecycler) ?: return emptyMap()
        // Rows are keyed by the title of the element in their tag; a duplicate title keeps the
        // last row, and a row without a titled element fails the cast or the !!.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.associateBy { (it.tag as BaseFormElement<*>).title!! }
    }

    /**
     * getValue throws when the title is not on screen, so a missing row fails at once.
     */
    private fun row(activity: Activity, title: Int) = rows(activity).getValue(activity.getString(title))

    private fun value(row: View) = row.findViewById<TextView>(FormBuildHelper.VALUE_VIEW_ID).text.toString()

    private fun type(row: View, text: String) = row.findViewById<EditText>(FormBuildHelper.VALUE_VIEW_ID).setText(text)

    private fun pick(row: View, index: Int) {
        row.performClick()
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(index)
    }
}

/*
 * Tests the notifications screen: its four tabs (matches, super likes, likes, visits), blurred
 * pictures for hidden senders, unlocking premium with credits, and the per-tab list after the
 * activity is recreated. Store calls set up likes, matches and visits before the screen opens
 * through the drawer. tab() selects a tab and finds its page in the ViewPager by the pager's
 * fragment tag. tapped() clicks a page's first row and returns the premium dialog that opens.
 * Pictures are judged by counting grey pixels in a black-and-white checkerboard photo.
 */
package com.jalnotro.loveplace

import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.fragment.app.*
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.jalnotro.loveplace.activities.MainActivity
import com.jalnotro.loveplace.fragments.credits.CreditsDialogFragment
import com.jalnotro.loveplace.fragments.notifications.NotificationsFragment
import com.jalnotro.loveplace.fragments.notifications.list.NotificationsListViewModel
import com.jalnotro.loveplace.fragments.premiumdialog.PremiumFragment
import com.jalnotro.loveplace.fragments.userprofile.ProfileFragment
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.lovewebservices.objects.LoveNotification
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.MAN
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.time.*
import java.util.Date
import javax.imageio.ImageIO

/** Notifications and unlocking premium. */
class NotificationsTest : AppTest() {

    @Test
    fun tabsListEachKindBlurHiddenSendersAndOpenProfiles() {
        val me = signIn(uid("me")).firebaseId
        // Four men are signed up. Only Bob and Dave get the checkerboard photo.
        val (bob, carl, dave, eve) = listOf("Bob", "Carl", "Dave", "Eve").map { man(it) }
        listOf(bob, dave).forEach { store.addPhoto(it, checkerboard()) }
        store.like(me, dave)
        // Likes in both directions between the user and Dave make a match.
        val match = store.like(dave, me)
        val hit = store.like(carl, me, hit = true)
        val like = store.like(bob, me)
        store.visit(eve, me)
        val main = openNotifications()

        assertEquals(listOf("You and Dave are a match" to date(match.date)), texts(tab(main, 0)))
        assertEquals(listOf("Carl sent you a super like" to date(hit.date)), texts(tab(main, 1)))
        assertEquals("E. visited your profile", texts(tab(main, 3))[0].first)
        val likes = tab(main, 2)
        // Dave's like shows in the likes tab as well as in the match. Row 0 carries the date of
        // Bob's like.
        assertEquals(listOf("B. likes you", "D. likes you"), texts(likes).map { it.first })
        assertEquals(date(like.date), texts(likes)[0].second)
        // A hidden sender's picture is blurred: more than 100 of its 1600 pixels are grey.
        assertTrue(greys(picture(likes)) > 100)
        // Tapping a hidden row opens the premium dialog, which is dismissed here.
        tapped(likes).dismiss()
        val matches = tab(main, 0)
        // A match's picture stays sharp, with no grey pixels at all.
        assertEquals(0, greys(picture(matches)))
        rows(matches)[0].performClick()
        idle()
        assertEquals(dave, (main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as ProfileFragment).firebaseId)
    }

    @Test
    fun premiumUnlocksAndReloadsTheList() {
        // Ten credits are enough for premium. Unlocking spends them all, leaving 0, and removes
        // the banner.
        val (me, main) = likedByBob(10)
        assertTrue(tab(main, 1).findViewById<View>(R.id.notificationsEmpty).isShown)
        val premium = ok(tapped(tab(main, 2)))
        // After unlocking, the likes tab shows Bob's full name.
        waitUntil { texts(tab(main, 2)).map { it.first } == listOf("Bob likes you") }
        assertFalse(premium.isAdded)
        assertTrue(store.user(me)!!.premium)
        assertEquals(0, AuthManager.credits.value)
        assertTrue(AuthManager.shouldRemoveBanner.value!!)
    }

    @Test
    fun premiumWithTooFewCreditsOpensCreditsOtherErrorsToast() {
        // Nine credits are too few. Pressing OK opens the credits dialog, and the store still
        // holds 9.
        val (me, main) = likedByBob(9)
        ok(tapped(tab(main, 2)))
        waitUntil { main.supportFragmentManager.findFragmentByTag("credits") is CreditsDialogFragment }
        assertEquals(9, store.credits(me))

        val premium = tapped(tab(main, 2))
        // With the account deleted, the next OK fails and shows the error text in a toast.
        store.deleteAccount(me, "")
        ok(premium)
        waitUntil { ShadowToast.getTextOfLatestToast() == "NOT_AUTHENTICATED" }
    }

    @Test
    fun recreatedScreenAsksEachTabForItsOwnList() {
        store.like(man("Bob"), signIn(uid("me")).firebaseId)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Opening the likes tab first means the recreated screen restores its page.
        tab(openNotifications(screen.get()), 2)
        // The IO work started during recreate is held back. Running it only after the page's
        // ViewModel is fetched shows that the list that arrives belongs to that page: every entry
        // is of type "like".
        val held = heldIo { screen.recreate() }
        val page = screen.get().supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.childFragmentManager
            .findFragmentByTag("android:switcher:${R.id.notificationsViewPager}:2")!!
        val likes = ViewModelProviders.of(page).get(NotificationsListViewModel::class.java).notifications
        held.forEach { it.run() }
        waitUntil { likes.value!!.isNotEmpty() }
        assertEquals(listOf("like"), likes.value!!.map { it.type })
    }

    @Test
    fun titlesHideLikeAndVisitSendersBehindAnInitial() {
        val titles = listOf("visit", "like", "hit", "match", "chat", null).map { type ->
            LoveNotification().apply { this.type = type; userName = "Anna"; canShow = false }
                .getNotificationTitle(RuntimeEnvironment.getApplication()).substringBeforeLast(' ')
        }
        assertEquals(listOf("A. visited your profile", "A. likes you", "Anna sent you a super like", "You and Anna are a match", "Unknown", "Unknown"), titles)
    }

    private fun man(name: String) = uid(name).also { store.signUp(it, name, MAN, 1, LocalDate.of(1990, 1, 1)) }

    /**
     * Credits are set on the signed-in user before the screen opens, and Bob likes that user.
     */
    private fun likedByBob(credits: Int) = signIn(uid("me")).apply { this.credits = credits; store.like(man("Bob"), firebaseId) }.firebaseId to openNotifications()

    private fun openNotifications(main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()): MainActivity {
        waitUntil { AuthManager.currentUser != null }
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_notifications, 0)
        // The looper clock is moved 230 ms before the wait for the notifications fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(230))
        waitUntil { main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is NotificationsFragment }
        return main
    }

    private fun tab(main: MainActivity, index: Int): View {
        main.findViewById<TabLayout>(R.id.notificationsTab).getTabAt(index)!!.select()
        val pages = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.childFragmentManager
        val page = { pages.findFragmentByTag("android:switcher:${R.id.notificationsViewPager}:$index")?.view }
        // A page that does not exist yet gives null, which is not true, so the wait goes on until
        // rows or the empty message appear.
        waitUntil { page()?.let { rows(it).isNotEmpty() || it.findViewById<View>(R.id.notificationsEmpty).isShown } == true }
        return page()!!
    }

    private fun tapped(page: View) = rows(page)[0].performClick().let {
        idle()
        // The premium dialog belongs to the page fragment's child manager. The cast fails if none
        // opened.
        FragmentManager.findFragment<Fragment>(page).childFragmentManager.findFragmentByTag("premium_dialog") as PremiumFragment
    }
    private fun ok(premium: PremiumFragment) = premium.also { it.requireView().findViewById<View>(R.id.premiumOkButton).performClick() }

    private fun rows(page: View) = page.findViewById<RecyclerView>(R.id.notificationsRecyclerView).run { (0 until childCount).map { getChildAt(it) } }
    /**
     * Each row gives its title up to its last space, paired with its subtitle.
     */
    private fun texts(page: View) = rows(page).map { it.text(R.id.userItem_title).substringBeforeLast(' ') to it.text(R.id.userItem_subtitle) }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The subtitle is compared with the short date and time of the notification, taken in the
     * device's default zone.
     */
    private fun date(date: LocalDateTime) = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date.from(date.atZone(ZoneId.systemDefault()).toInstant()))

    /** The first row's picture, once Picasso's batches (timed on the looper's clock) deliver it. */
    private fun picture(page: View): Bitmap {
        val image = rows(page)[0].findViewById<ImageView>(R.id.userItem_image)
        // Each poll moves the looper clock 200 ms, until the 40-pixel-wide picture is bound.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); (image.drawable as BitmapDrawable).bitmap.width == 40 }
        return (image.drawable as BitmapDrawable).bitmap
    }

    private fun checkerboard() = ByteArrayOutputStream().also {
        val image = BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB)
        // The board has 10 by 10 squares: the column square is x / 10, and i / 400 is y / 10. For
        // pixel (15, 3) that gives 1 + 0, an odd sum, so the pixel is white.
        for (i in 0 until 1600) image.setRGB(i % 40, i / 40, if ((i % 40 / 10 + i / 400) % 2 == 0) 0 else 0xffffff)
        ImageIO.write(image, "png", it)
    }.toByteArray()

    /** Pixels between black and white: many when blurred, none when sharp. */
    private fun greys(bitmap: Bitmap) = (0 until 1600).count { Color.red(bitmap.getPixel(it % 40, it / 40)) in 40..215 }
}

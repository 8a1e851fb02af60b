/*
 * Drives the credits dialog through the drawer header's credits button, against a test billing
 * service whose products and paid purchase are set before MainActivity starts. launch signs a user
 * in, registers four products out of price order and names the one that is paid; openCredits then
 * opens the dialog and waits for its rows. The tests click a row's price or the free button and
 * check the result in three places: the backing store, AuthManager's live values and the header
 * button. Some tests make IO work run in place, and resetIo puts the default scheduler back after
 * every test.
 */
package com.jalnotro.loveplace

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.jalnotro.loveplace.activities.MainActivity
import com.jalnotro.loveplace.fragments.credits.CreditsDialogFragment
import com.jalnotro.loveplace.objects.AuthManager
import com.miguelbcr.io.rx_billing_service.RxBillingService
import com.miguelbcr.io.rx_billing_service.entities.SkuDetails
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric

/** The drawer's credits dialog. */
class CreditsTest : AppTest() {

    /**
     * The user starts with 10 credits. The cheapest and the largest rows are both clicked, but
     * only "loveplace.four" is paid, so the store ends at 110.
     */
    @Test
    fun largestPackRemovesTheBannerFreeCreditsComeFromTheAd() {
        val (me, main) = launch("loveplace.four")
        var dialog = openCredits(main)
        assertEquals("You have 10 credits", dialog.requireView().text(R.id.creditsDialogLabel))
        // The rows come out sorted by price, although launch registers them in the order four,
        // three, one, two.
        assertEquals(listOf("€0.99", "€2.99", "€9.99", "€19.99"), rows(dialog).map { it.text(R.id.purchasePrice) })
        buy(dialog, 0)
        buy(dialog, 3)
        // A purchase closes the dialog, and the fragment's dialog then reads null.
        waitUntil { dialog.dialog == null }
        assertEquals(110, store.credits(me))
        assertTrue(AuthManager.shouldRemoveBanner.value!!)
        // The header button shows the new balance as plain text.
        assertEquals("110", main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).text(R.id.creditsButton))

        dialog = openCredits(main)
        // The free button adds one credit, and that credit shows in both the store and
        // AuthManager.credits.
        free(dialog).performClick()
        waitUntil { dialog.dialog == null }
        assertEquals(111, store.credits(me))
        assertEquals(111, AuthManager.credits.value)
    }

    @Test
    fun otherPacksKeepTheBannerAndNoRewardedVideoHidesFreeCredits() {
        // Calls run in place, answers wait on the main looper: the hidden button is read after its answer.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // With "two" paid, row 1 (€2.99) takes the 10 starting credits to 25. The banner flag
        // stays false.
        val (me, main) = launch("loveplace.two", rewardedVideo = false)
        val dialog = openCredits(main)
        assertEquals(View.GONE, free(dialog).visibility)
        buy(dialog, 1)
        // IO runs in place here, so idling the looper is enough and no polling is needed.
        idle()
        assertNull(dialog.dialog)
        assertEquals(25, store.credits(me))
        assertFalse(AuthManager.shouldRemoveBanner.value!!)
    }

    /**
     * The dialog is cancelled and removed before idle() delivers its pending answer. The answer
     * must then arrive without putting anything into the list from rxErrors.
     */
    @Test
    fun dialogClosedBeforeItsProfileAnswersIgnoresIt() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val main = launch("loveplace.one").second
        val errors = rxErrors()
        // The dialog is opened by hand and not through openCredits. Waiting for rows would let the
        // answer arrive before the cancel.
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.creditsButton).performClick()
        main.supportFragmentManager.executePendingTransactions()
        val dialog = main.supportFragmentManager.findFragmentByTag("credits") as CreditsDialogFragment
        dialog.requireView().findViewById<View>(R.id.creditsDialogCancelButton).performClick()
        main.supportFragmentManager.executePendingTransactions()
        idle()
        assertEquals(emptyList<Throwable>(), errors)
    }

    /**
     * A null handler restores RxJava's own IO scheduler for the next test.
     */
    @After
    fun resetIo() = RxJavaPlugins.setIoSchedulerHandler(null)

    /** Four packs out of price order; only [paid] is paid for. */
    private fun launch(paid: String, rewardedVideo: Boolean = true): Pair<String, MainActivity> {
        // The rewarded-video flag is set on the signed-in user before the activity exists, so the
        // dialog reads it on its first load.
        val me = signIn(uid("me")).apply { rewardedVideoEnabled = rewardedVideo }.firebaseId
        // Prices are given in micros and shown as micros / 1e6: 990000 becomes "€0.99" and
        // 19990000 becomes "€19.99". The pack name serves as the title.
        RxBillingService.setProductsForTest(listOf("four" to 19990000L, "three" to 9990000L, "one" to 990000L, "two" to 2990000L).map { (pack, micros) ->
            SkuDetails.create("loveplace.$pack", "inapp", "€${micros / 1e6}", micros, "EUR", pack, "")
        })
        RxBillingService.setPaidPurchaseForTest(paid)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The dialog needs a current user, so the activity counts as ready only once AuthManager
        // has one.
        waitUntil { AuthManager.currentUser != null }
        return me to main
    }

    /** Opens the dialog from the drawer; waits for its rows and free-credits button. */
    private fun openCredits(main: MainActivity): CreditsDialogFragment {
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.creditsButton).performClick()
        idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("credits") as CreditsDialogFragment
        // The wait ends when all four rows are laid out and the free button is either shown or
        // will stay hidden, which happens when the user has rewarded video off.
        waitUntil { rows(dialog).size == 4 && (free(dialog).isShown || !AuthManager.currentUser!!.rewardedVideoEnabled) }
        return dialog
    }

    /**
     * Only the RecyclerView's attached children are returned, so a row counts only once it has
     * been laid out.
     */
    private fun rows(dialog: CreditsDialogFragment) = dialog.requireView().findViewById<RecyclerView>(R.id.creditsRecyclerView).run { (0 until childCount).map { getChildAt(it) } }
    private fun buy(dialog: CreditsDialogFragment, row: Int) = rows(dialog)[row].findViewById<View>(R.id.purchasePrice).performClick()
    private fun free(dialog: CreditsDialogFragment) = dialog.requireView().findViewById<View>(R.id.creditsDialogFreeButton)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}

/*
 * Robolectric tests of the travels screens, driven through the real activities against the `store`
 * backend. Travels are seeded and the device placed first, then the drawer opens the travels list
 * with `openTravels`. The flows tap cards, dialogs and pickers as a user would and check both the
 * views and the stored travels. Dates are built from `on(n)`, a day offset from today, and shown
 * through the `short` and `medium` formats, so the assertions hold on any run date. The last test
 * checks `ProgressManager` on its own, outside these flows.
 */
package com.jalnotro.loveplace

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.jalnotro.loveplace.activities.MainActivity
import com.jalnotro.loveplace.activities.TutorialActivity
import com.jalnotro.loveplace.adapters.TravelsRecyclerAdapter
import com.jalnotro.loveplace.adapters.UsersRecyclerAdapter
import com.jalnotro.loveplace.fragments.traveledit.TravelEditFragment
import com.jalnotro.loveplace.fragments.traveledit.TravelEditViewModel
import com.jalnotro.loveplace.fragments.traveledit.locationpicker.LocPickerFragment
import com.jalnotro.loveplace.fragments.travelslist.TravelsListFragment
import com.jalnotro.loveplace.fragments.userlist.UsersListFragment
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.objects.ProgressManager
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.MAN
import java.text.DateFormat
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/** The travels list, and adding or editing a travel. */
class TravelsTest : AppTest() {

    /**
     * Fixed once per test instance, so every offset in a test counts from the same day.
     */
    private val today = LocalDate.now()
    private val short = DateFormat.getDateInstance(DateFormat.SHORT)
    private val medium = DateFormat.getDateInstance(DateFormat.MEDIUM)

    @Test
    fun travelsListShowsFutureTravelsAndOpensEditsDeletesThem() {
        // The signed-in user's id owns the travels registered below.
        val me = signIn(uid("Tina")).firebaseId
        placeDevice(45.4642, 9.19)
        val paris = store.registerTravel(me, on(1), on(3), 48.8566, 2.3522)
        val rome = store.registerTravel(me, on(10), on(12), 41.8933, 12.4829)
        // A travel that has already ended, one to five days ago, so the list must leave it out.
        store.registerTravel(me, on(-5), on(-1), 51.5074, -0.1278)
        val local = man("Luc")
        // `Luc` stands near the Paris travel, and `Tom` travels there from day 2 to day 5; each
        // should appear under a different tab of the people list.
        store.setPosition(local, 48.85, 2.35)
        val traveller = man("Tom")
        store.registerTravel(traveller, on(2), on(5), 48.86, 2.34)

        val main = launch()
        store.addCredits(me, 5)
        openTravels(main)
        // The credits reach 15 only once the 5 added above are seen. The cards load their place
        // names asynchronously, so the wait covers both.
        waitUntil { AuthManager.credits.value == 15 && destination(main, 1) == "Rome, Italy" && destination(main, 0) == "Paris, France" }
        // Two cards, Paris and Rome: the London travel has ended and `Tom`'s travel belongs to
        // someone else.
        assertEquals(2, cards(main).adapter!!.itemCount)
        assertEquals(2, (cards(main).layoutManager as GridLayoutManager).spanCount)
        // The dates read "start - end" in the short format, for example the short forms of day 1
        // and day 3 for Paris.
        assertEquals(short.format(day(1)) + " - " + short.format(day(3)), text(card(main, 0)!!, R.id.travelCard_dates))
        // A card bound again shows its new travel's place, whichever answer comes last.
        val adapter = cards(main).adapter as TravelsRecyclerAdapter
        val holder = adapter.onCreateViewHolder(cards(main), 0)
        // The lookups queued by binding position 1 (Rome) and then position 0 (Paris) run in
        // reverse order, so the stale Rome answer arrives last. The card must still read Paris.
        heldIo { adapter.onBindViewHolder(holder, 1); adapter.onBindViewHolder(holder, 0) }.asReversed().forEach { it.run() }
        idle()
        assertEquals("Paris, France", text(holder.itemView, R.id.travelCard_destination))

        // Tapping the Paris card opens the people list for that travel.
        card(main, 0)!!.performClick()
        waitUntil { shown(main) is UsersListFragment }
        val people = shown(main)!!.requireView()
        waitUntil { local in userIds(people) }
        // The default tab lists people already near the place, so `Luc` appears and `Tom` does
        // not; tab 1 swaps them.
        assertFalse(traveller in userIds(people))
        people.findViewById<TabLayout>(R.id.usersListTravelMode).getTabAt(1)!!.select()
        waitUntil { traveller in userIds(people) }
        assertFalse(local in userIds(people))
        // Only the shown tab's search follows the device: one request a location.
        val requests = heldIo { placeDevice(45.4643, 9.19); idle() }
        // The device moves while both tabs exist, yet exactly one search is queued.
        assertEquals(1, requests.size)
        requests.forEach { it.run() }
        // Going back must rebind both cards before the next taps can find them.
        backToList(main, 2)

        card(main, 1)!!.findViewById<View>(R.id.travelCard_edit).performClick()
        waitUntil { shown(main) is TravelEditFragment }
        // The edit screen opens on the tapped travel's id, here Rome at position 1.
        assertEquals(rome.id, (shown(main) as TravelEditFragment).viewModel.travelId)
        backToList(main, 2)

        card(main, 0)!!.findViewById<View>(R.id.travelCard_delete).performClick()
        idle()
        // The delete button alone removes nothing; only the confirm button of the dialog deletes.
        assertNotNull(store.travel(paris.id))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After Paris is gone, Rome moves up to position 0 and the list holds one card.
        waitUntil { store.travel(paris.id) == null && cards(main).adapter!!.itemCount == 1 && destination(main, 0) == "Rome, Italy" }
        card(main, 0)!!.findViewById<View>(R.id.travelCard_delete).performClick()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deleting the last travel shows the empty view and hides the list.
        waitUntil { main.findViewById<View>(R.id.travelsEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, cards(main).visibility)
        assertTrue(store.futureTravels(me).isEmpty())
    }

    @Test
    fun addTravelPicksPlaceAndDatesThenRegistersIt() {
        val me = signIn(uid("Ada")).firebaseId
        placeDevice(45.4642, 9.19)
        val main = launch()
        openTravels(main)
        // With no travels, the empty view shows before the add action is used.
        waitUntil { main.findViewById<View>(R.id.travelsEmpty).visibility == View.VISIBLE }
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar menu is inflated asynchronously, so the add item is awaited before it is
        // used.
        waitUntil { toolbar.menu.findItem(R.id.travelsListAdd) != null }
        toolbar.menu.performIdentifierAction(R.id.travelsListAdd, 0)
        waitUntil { shown(main) is TravelEditFragment }
        val edit = shown(main) as TravelEditFragment
        val view = edit.requireView()
        val save = view.findViewById<View>(R.id.newTravelSaveButton)
        // Save stays disabled until a place is chosen.
        assertFalse(save.isEnabled)

        view.findViewById<View>(R.id.newTravelLocation).performClick()
        idle()
        // The location picker lives in the edit fragment's child manager under the tag
        // "loc_picker".
        val picker = edit.childFragmentManager.findFragmentByTag("loc_picker") as LocPickerFragment
        val query = picker.requireView().findViewById<EditText>(R.id.locPickerText)
        val places = picker.requireView().findViewById<RecyclerView>(R.id.locPickerRecycler)
        // Searches and place lookups that fail while the network is down don't stop later ones.
        withoutNominatim {
            edit.viewModel.locationCoordinate.accept(LatLng(10.0, 10.0))
            query.setText("Rome")
            // The sleep gives the failing search and lookup time to run while `withoutNominatim`
            // is in effect.
            Thread.sleep(1500)
        }
        query.setText("Atlantis")
        // A query with no results shows the picker's empty view and hides its list.
        waitUntil { picker.requireView().findViewById<View>(R.id.locPickerEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, places.visibility)
        query.setText("Milan")
        waitUntil { places.visibility == View.VISIBLE && places.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, places.adapter!!.itemCount)
        val row = places.findViewHolderForAdapterPosition(0)!!.itemView
        // A single result, "Milan, Italy", is listed for "Milan".
        assertEquals("Milan, Italy", text(row, R.id.cellLabel))
        row.performClick()
        // Choosing the row closes the picker and fills the location detail with the short name
        // "Milan".
        waitUntil { text(view, R.id.newTravelLocationDetail) == "Milan" }
        assertFalse(picker.isAdded)
        val milan = LatLng(45.4642, 9.19)
        // The map camera centres on the chosen place, and exactly one marker sits there.
        assertEquals(milan, edit.googleMap!!.cameraPosition.target)
        assertEquals(listOf(milan), edit.googleMap!!.markers.map { it.position })
        assertTrue(save.isEnabled)

        pickDate(view.findViewById(R.id.newTravelEnd), on(2))
        // The end is picked first (day 2), then a later start (day 5). The end is pushed to day 5,
        // so the end is never before the start.
        pickDate(view.findViewById(R.id.newTravelStart), on(5))
        assertEquals(medium.format(day(5)), text(view, R.id.newTravelEndDetail))
        // The end can then be moved after the start, to day 7.
        pickDate(view.findViewById(R.id.newTravelEnd), on(7))
        assertEquals(medium.format(day(7)), text(view, R.id.newTravelEndDetail))
        save.performClick()
        // Saving returns to the list, where the new travel is the first card.
        waitUntil { shown(main) is TravelsListFragment && destination(main, 0) == "Milan, Italy" }
        assertEquals(main.getString(R.string.travel_saved), ShadowToast.getTextOfLatestToast())
        // `single` also checks that the save registered exactly one travel.
        val travel = store.futureTravels(me).single()
        assertEquals(on(5), travel.start)
        assertEquals(on(7), travel.end)
        assertEquals(milan, LatLng(travel.latitude, travel.longitude))
    }

    @Test
    fun canSaveNeedsPlaceAndOrderedDatesAndEditUpdatesTheTravelById() {
        val model = TravelEditViewModel()
        var canSave = true
        // The subscription receives the current value at once, which turns the initial `true` into
        // `false`.
        model.canSave.subscribe { canSave = it }
        assertFalse(canSave)
        model.location.accept("Rome")
        // A non-empty place is enough while no dates are set.
        assertTrue(canSave)
        model.startDate.accept(day(3))
        model.endDate.accept(day(2))
        // An end on day 2 before a start on day 3 blocks saving.
        assertFalse(canSave)
        model.endDate.accept(day(3))
        // An end on the same day as the start is allowed.
        assertTrue(canSave)
        model.location.accept("")
        // An empty place blocks saving again.
        assertFalse(canSave)

        val me = signIn(uid("Eva")).firebaseId
        placeDevice(45.4642, 9.19)
        val rome = store.registerTravel(me, on(1), on(2), 41.8933, 12.4829)
        val venice = store.registerTravel(me, on(4), on(6), 45.4408, 12.3155)
        val main = launch()
        openTravels(main)
        // The cards are ordered by start, so Venice (day 4) is second.
        waitUntil { destination(main, 1) == "Venice, Italy" }
        card(main, 1)!!.findViewById<View>(R.id.travelCard_edit).performClick()
        // The edit screen is ready once the stored travel has loaded: save is enabled and the
        // place reads "Venice".
        waitUntil { save(main)?.isEnabled == true && text(shown(main)!!.requireView(), R.id.newTravelLocationDetail) == "Venice" }
        val view = shown(main)!!.requireView()
        assertEquals(medium.format(day(4)), text(view, R.id.newTravelStartDetail))
        pickDate(view.findViewById(R.id.newTravelEnd), on(9))
        save(main)!!.performClick()
        // The Venice card now reads from day 4 to day 9.
        waitUntil { shown(main) is TravelsListFragment && card(main, 1)?.let { text(it, R.id.travelCard_dates) } == short.format(day(4)) + " - " + short.format(day(9)) }
        // The same two ids in the same order: the edit updated Venice in place and added no new
        // travel.
        assertEquals(listOf(rome.id, venice.id), store.futureTravels(me).map { it.id })
        assertEquals(on(4), store.travel(venice.id)!!.start)
        assertEquals(on(9), store.travel(venice.id)!!.end)

        // Updating a travel deleted meanwhile fails: the error shows, nothing is registered instead.
        card(main, 0)!!.findViewById<View>(R.id.travelCard_edit).performClick()
        waitUntil { save(main)?.isEnabled == true }
        val edit = shown(main)
        store.deleteTravel(me, rome.id)
        save(main)!!.performClick()
        // The server's error code is shown as the dialog's message.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == "TRAVEL_NOT_FOUND" }
        // After the failure the edit screen stays open.
        assertSame(edit, shown(main))
        assertEquals(listOf(venice.id), store.futureTravels(me).map { it.id })
        // Dates go in the server's digits whatever the device's language.
        withLocale(Locale("ar")) {
            // A fresh view model with no travel id saves a new travel, which is created from these
            // dates and coordinates.
            TravelEditViewModel().apply { startDate.accept(day(20)); endDate.accept(day(21)); locationCoordinate.accept(LatLng(1.0, 1.0)) }.saveTravel()
            waitUntil { store.futureTravels(me).any { it.start == on(20) && it.end == on(21) } }
        }
    }

    @Test
    fun progressShownTwiceGoesWithOneHide() {
        val activity = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        ProgressManager.showProgress(activity)
        // The dialog from the first call is kept so it can be checked after the second call.
        val first = ShadowDialog.getLatestDialog()
        ProgressManager.showProgress(activity)
        ProgressManager.hideProgress()
        // One hide must dismiss both the first dialog and the one shown last.
        assertTrue(shadowOf(first).hasBeenDismissed() && shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed())
    }

    /**
     * Negative `n` gives past days; for example, `on(-5)` is five days ago.
     */
    private fun on(n: Long) = today.plusDays(n)

    /**
     * Signs up a `MAN` born on 1 January 1990 and returns the new user's id.
     */
    private fun man(name: String) = store.signUp(uid(name), name, MAN, 1, LocalDate.of(1990, 1, 1)).firebaseId

    /**
     * Local midnight of `on(n)`, the same `Date` the formats and the view model handle.
     */
    private fun day(n: Long) = Date.from(on(n).atStartOfDay(ZoneId.systemDefault()).toInstant())

    private fun launch(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // `MainActivity` starts on the people list, so that list is awaited before anything is
        // opened.
        waitUntil { shown(main) is UsersListFragment }
        return main
    }

    /** Picks the drawer's travels item as a user does; the app swaps the fragment 230 ms later. */
    private fun openTravels(main: MainActivity) {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_travels, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitUntil { shown(main) is TravelsListFragment }
    }

    private fun backToList(main: MainActivity, count: Int) {
        main.onBackPressed()
        // The card at `count - 1` exists only once the list has been rebound with `count` cards.
        waitUntil { shown(main) is TravelsListFragment && card(main, count - 1) != null }
    }

    private fun shown(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    private fun save(main: MainActivity) = shown(main)?.view?.findViewById<View>(R.id.newTravelSaveButton)

    private fun cards(main: MainActivity) = main.findViewById<RecyclerView>(R.id.travelsListRecycler)

    /**
     * Returns null while the recycler has not bound that position.
     */
    private fun card(main: MainActivity, position: Int) = cards(main)?.findViewHolderForAdapterPosition(position)?.itemView

    private fun destination(main: MainActivity, position: Int) = card(main, position)?.let { text(it, R.id.travelCard_destination) }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun userIds(view: View) =
        (view.findViewById<RecyclerView>(R.id.usersListRecycler).adapter as UsersRecyclerAdapter).users.map { it.firebaseId }

    /** Taps the date button and sets [date] in the picker it opens. */
    private fun pickDate(button: View, date: LocalDate) {
        button.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // `DatePickerDialog` counts months from 0, while `LocalDate` counts them from 1.
        dialog.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        idle()
    }
}

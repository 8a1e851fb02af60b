/*
 * Robolectric tests of the first-launch flow. A `MainActivity` started with no saved "tutorial"
 * flag finishes at once and starts `TutorialActivity`. That activity pages through four titled
 * pages and then the EULA page at index 4, where the close button appears and is enabled only
 * while the EULA switch is on. Closing stores the flag in `FastSave` and starts `MainActivity`
 * again, which now stays open. A second test checks that recreating the tutorial on the EULA page
 * keeps the page and the working switch.
 */
package com.jalnotro.loveplace

import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.appizona.yehiahd.fastsave.FastSave
import com.jalnotro.loveplace.activities.MainActivity
import com.jalnotro.loveplace.activities.TutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** First-launch tutorial and EULA. */
class TutorialTest : AppTest() {

    @Test
    fun firstLaunchShowsTutorialAndEulaThenOpensMainActivity() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no flag saved, the main activity finishes itself and hands over to the tutorial.
        assertTrue(main.isFinishing)
        val toTutorial = shadowOf(main).nextStartedActivity
        assertEquals(TutorialActivity::class.java.name, toTutorial.component!!.className)

        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, toTutorial).setup().get()
        val pager = tutorial.findViewById<ViewPager>(R.id.tutorialViewPager)
        val close = tutorial.findViewById<Button>(R.id.tutorialCloseButton)
        // Five pages: the four titled ones and the EULA page.
        assertEquals(5, pager.adapter!!.count)
        val titles = listOf(R.string.tutorial_first_title, R.string.tutorial_second_title, R.string.tutorial_third_title, R.string.tutorial_fourth_title)
        titles.forEachIndexed { page, title ->
            pager.currentItem = page
            idle()
            // The pager keeps neighbouring pages as children, so the title is looked for among all
            // of them.
            assertTrue(shownTexts(pager, R.id.tutorialTitle).contains(tutorial.getString(title)))
            // The close button takes up its space but stays hidden on the first four pages.
            assertEquals(View.INVISIBLE, close.visibility)
        }

        pager.currentItem = 4
        idle()
        assertEquals(View.VISIBLE, close.visibility)
        // On the EULA page the button is visible but disabled until the switch is turned on.
        assertFalse(close.isEnabled)
        assertEquals(tutorial.getString(R.string.eula_text), tutorial.findViewById<TextView>(R.id.eulaLabel).text.toString())
        val eula = tutorial.findViewById<Switch>(R.id.eulaSwitch)
        eula.performClick()
        assertTrue(close.isEnabled)
        eula.performClick()
        assertFalse(close.isEnabled)
        // The switch is left on before paging away, so the check after returning relies on that
        // state being kept.
        eula.performClick()
        pager.currentItem = 3
        idle()
        // Leaving the EULA page hides the button again.
        assertEquals(View.INVISIBLE, close.visibility)
        pager.currentItem = 4
        idle()

        close.performClick()
        // Closing saves the flag that the main activity checks on launch.
        assertTrue(FastSave.getInstance().getBoolean("tutorial", false))
        assertTrue(tutorial.isFinishing)
        val toMain = shadowOf(tutorial).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        val again = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        // Relaunched with the flag set, the main activity stays open and does not start the
        // tutorial again.
        assertFalse(again.isFinishing)
        assertNotEquals(TutorialActivity::class.java.name, shadowOf(again).nextStartedActivity?.component?.className)
    }

    @Test
    fun tutorialRecreatedOnTheEulaKeepsItsPagesAndItsSwitch() {
        val screen = Robolectric.buildActivity(TutorialActivity::class.java).setup()
        screen.get().findViewById<ViewPager>(R.id.tutorialViewPager).currentItem = 4
        idle()
        val tutorial = screen.recreate().get()
        // The fourth title is among the pager's children, which shows the recreated pager is back
        // near page 4.
        assertTrue(shownTexts(tutorial.findViewById(R.id.tutorialViewPager), R.id.tutorialTitle).contains(tutorial.getString(R.string.tutorial_fourth_title)))
        tutorial.findViewById<Switch>(R.id.eulaSwitch).performClick()
        // After recreation, one tap on the switch enables close, so the switch and the button are
        // wired again.
        assertTrue(tutorial.findViewById<Button>(R.id.tutorialCloseButton).isEnabled)
    }

    private fun shownTexts(root: View, id: Int): List<String> {
        // `mapNotNull` skips children that lack the view, such as a page with no title.
        return (0 until (root as ViewPager).childCount).mapNotNull { root.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }
}

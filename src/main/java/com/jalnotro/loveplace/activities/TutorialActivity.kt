/*
 * Runs a paged tutorial whose Done button lets the user leave only after reaching the last page
 * and accepting the EULA. Page changes toggle the button's visibility, EULA callbacks toggle
 * whether it is enabled, and a tap saves the "tutorial" flag, sets AuthManager.tutorialWatched and
 * opens MainActivity.
 */
package com.jalnotro.loveplace.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.appizona.yehiahd.fastsave.FastSave
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.adapters.TutorialPagerAdapter
import com.jalnotro.loveplace.interfaces.EulaListener
import com.jalnotro.loveplace.objects.AuthManager
import kotlinx.android.synthetic.main.activity_tutorial.*

class TutorialActivity: AppCompatActivity(), ViewPager.OnPageChangeListener, EulaListener {


    private lateinit var adapter: TutorialPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        adapter = TutorialPagerAdapter(supportFragmentManager, this)
        tutorialViewPager.adapter = adapter
        tutorialViewPager.addOnPageChangeListener(this)
        tutorialCloseButton.setText(R.string.done)
        // Starts hidden and disabled; onPageSelected and onEulaChanged each control one of these
        // two states independently.
        tutorialCloseButton.visibility = View.INVISIBLE
        tutorialCloseButton.isEnabled = false
        tutorialCloseButton.setOnClickListener {
            val fastSave = FastSave.getInstance()
            fastSave.saveBoolean("tutorial", true)
            AuthManager.tutorialWatched = true
            startActivity(Intent(this, MainActivity::class.java))
            // Removes this activity so pressing Back from MainActivity does not return to the
            // tutorial.
            finish()
        }
        tutorialDots.setupWithViewPager(tutorialViewPager)

    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        // With 4 items only position 3 shows the button; an empty list gives -1, which no position
        // matches.
        if (position == adapter.tutorialItems.size - 1) {
            tutorialCloseButton.visibility = View.VISIBLE
        } else {
            tutorialCloseButton.visibility = View.INVISIBLE
        }
    }

    override fun onEulaChanged(eulaAccepted: Boolean) {
        tutorialCloseButton.isEnabled = eulaAccepted
    }
}

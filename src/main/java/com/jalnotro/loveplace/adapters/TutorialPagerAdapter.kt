package com.jalnotro.loveplace.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.fragments.tutorial.TutorialFragment
import com.jalnotro.loveplace.fragments.tutorial.eula.EulaFragment
import com.jalnotro.loveplace.interfaces.EulaListener

/**
 * The user is given a tutorial with similar layouts, therefore one Fragment is used and only
 * the text and image references change. The last page is the EULA.
 */
class TutorialPagerAdapter(fm: FragmentManager, var listener: EulaListener) : FragmentPagerAdapter(fm) {
    /**
     * FragmentPagerAdapter asks for an item only when it holds no fragment for that position.
     */
    override fun getItem(position: Int): Fragment = tutorialItems[position]

    override fun getCount(): Int = tutorialItems.size

    /**
     * The getter builds a new list of new fragments on every access, so the count is always 5.
     * Positions 0 to 3 are tutorial pages and position 4 is the EULA.
     */
    val tutorialItems: List<Fragment>
        get() = arrayListOf(
            TutorialFragment.newInstance(R.string.tutorial_first_title, R.string.tutorial_first_subtitle, R.drawable.tutorial_image_first),
            TutorialFragment.newInstance(R.string.tutorial_second_title, R.string.tutorial_second_subtitle, R.drawable.tutorial_image_second),
            TutorialFragment.newInstance(R.string.tutorial_third_title, R.string.tutorial_third_subtitle, R.drawable.tutorial_image_third),
            TutorialFragment.newInstance(R.string.tutorial_fourth_title, R.string.tutorial_fourth_subtitle, R.drawable.tutorial_image_fourth),
            EulaFragment.newInstance(listener)
        )

}

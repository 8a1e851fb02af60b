package com.jalnotro.loveplace.fragments.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.jalnotro.loveplace.R

class TutorialFragment : Fragment() {

  /**
   * Each id stays 0 until newInstance sets it; they are plain fields, not arguments in a Bundle.
   */
  @StringRes
  var titleId: Int = 0
  @StringRes
  var subtitleId: Int = 0
  @DrawableRes
  var imageId: Int = 0

  private lateinit var viewModel: TutorialViewModel

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_tutorial, container, false)
  }

  /**
   * The view exists by this point, so requireView() does not throw.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    viewModel = ViewModelProviders.of(this).get(TutorialViewModel::class.java)

    requireView().findViewById<TextView>(R.id.tutorialTitle).setText(titleId)

    requireView().findViewById<TextView>(R.id.tutorialSubtitle).setText(subtitleId)

    // The title and subtitle are already set, so a failure loading the image is only printed and
    // leaves the text shown.
    try {
      requireView().findViewById<ImageView>(R.id.tutorialImageView).setImageResource(imageId)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  companion object {
    fun newInstance(title: Int, subtitle: Int, image: Int): TutorialFragment {
      return TutorialFragment().apply {
        this.titleId = title
        this.subtitleId = subtitle
        this.imageId = image
      }
    }
  }

}

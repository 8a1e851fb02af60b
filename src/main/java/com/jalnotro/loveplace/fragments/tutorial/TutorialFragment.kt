/*
 * Shows one tutorial page: a title, a subtitle and an image, each given as a resource id that
 * newInstance stores in the arguments bundle. The three getters read that bundle on every access.
 * onActivityCreated runs after onCreateView has inflated the layout and copies the ids into its
 * views. A fragment built without newInstance has no arguments, so requireArguments throws when a
 * getter runs.
 */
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
   * The ids are arguments set by newInstance, so a fragment the system recreates keeps them.
   */
  @get:StringRes
  val titleId: Int get() = requireArguments().getInt("titleId")
  @get:StringRes
  val subtitleId: Int get() = requireArguments().getInt("subtitleId")
  @get:DrawableRes
  val imageId: Int get() = requireArguments().getInt("imageId")

  private lateinit var viewModel: TutorialViewModel

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_tutorial, container, false)
  }

  /**
   * requireView is safe here because this callback runs after onCreateView has returned the
   * inflated layout.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    viewModel = ViewModelProviders.of(this).get(TutorialViewModel::class.java)

    requireView().findViewById<TextView>(R.id.tutorialTitle).setText(titleId)

    requireView().findViewById<TextView>(R.id.tutorialSubtitle).setText(subtitleId)

    // Title and subtitle are already set, so if the image fails the page still shows its text and
    // the exception is only printed.
    try {
      requireView().findViewById<ImageView>(R.id.tutorialImageView).setImageResource(imageId)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  companion object {
    /**
     * The keys must match the ones the getters read; newInstance(a, b, c) makes titleId,
     * subtitleId and imageId return a, b and c.
     */
    fun newInstance(title: Int, subtitle: Int, image: Int): TutorialFragment {
      return TutorialFragment().apply {
        arguments = Bundle().apply {
          putInt("titleId", title)
          putInt("subtitleId", subtitle)
          putInt("imageId", image)
        }
      }
    }
  }

}

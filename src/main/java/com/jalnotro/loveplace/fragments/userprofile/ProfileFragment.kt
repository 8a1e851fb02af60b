/*
 * Shows one user's profile, picked by the firebaseId argument: a photo pager, an info list, the
 * name and age, the bio, the distance, and like, super-like and chat buttons. newInstance stores
 * the id. onViewCreated gets the ProfileViewModel, loads it with setup and records the id in
 * AuthManager.visibleProfile, which onDetach clears. onActivityCreated runs after that, so
 * viewModel is set when it subscribes to the view model's streams, and each stream redraws its own
 * part of the view. Every subscription goes into rxBag, and the options menu depends on whether
 * the profile is the signed-in user's own.
 */
package com.jalnotro.loveplace.fragments.userprofile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.activities.ChatActivity
import com.jalnotro.loveplace.activities.EditActivity
import com.jalnotro.loveplace.activities.PrivacyActivity
import com.jalnotro.loveplace.adapters.ProfilePagerAdapter
import com.jalnotro.loveplace.adapters.UserProfileAdapter
import com.jalnotro.loveplace.base.BaseFragment
import com.jalnotro.loveplace.fragments.userprofile.block.BlockFragment
import com.jalnotro.loveplace.interfaces.BlockListener
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.objects.LocationManager
import com.jalnotro.loveplace.utils.DistanceUtils
import com.jalnotro.lovewebservices.objects.UserPhoto
import com.nowfal.kdroidext.kex.popFragment
import com.nowfal.kdroidext.kex.setVisible

import io.reactivex.rxkotlin.addTo

import kotlinx.android.synthetic.main.fragment_profile.view.*

import kr.docs.smartad.SmartAdInterstitial

class ProfileFragment : BaseFragment(), BlockListener {

    /**
     * This reads the argument again on each access and gives an empty string when no id was
     * stored.
     */
    val firebaseId: String get() = requireArguments().getString("firebaseId", "")
    lateinit var adapter: UserProfileAdapter
    override lateinit var viewModel: ProfileViewModel

    companion object {
        fun newInstance(firebaseId: String): ProfileFragment {
            val fragment = ProfileFragment()
            // An argument, so a profile the system recreates shows the same user.
            fragment.arguments = Bundle().apply { putString("firebaseId", firebaseId) }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        val llm = LinearLayoutManager(activity)
        requireView().profileRecyclerView.layoutManager = llm
        // The same setup call runs again whenever AuthManager.updateProfile emits.
        viewModel.setup(firebaseId)
        AuthManager.visibleProfile = firebaseId
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each emission rebuilds both adapters from scratch, so a reload replaces the whole info
        // list and photo pager.
        viewModel.profile.subscribe { profile ->
            adapter = UserProfileAdapter(activity!!, profile.getProfileInfo(activity!!))
            requireView().profileRecyclerView.adapter = adapter

            // When photoList is null or empty, the pager gets a single default UserPhoto, so it
            // always has at least one page.
            val profileAdapter = if ((profile.photoList ?: ArrayList()).isNotEmpty()) {
                ProfilePagerAdapter(childFragmentManager, profile.photoList ?: ArrayList())
            } else {
                ProfilePagerAdapter(childFragmentManager, arrayListOf(UserPhoto()))
            }

            requireView().profileViewPager.adapter = profileAdapter
            // The "%s, %d" format joins the first name and the age, so a first name "Sam" with age
            // 27 shows "Sam, 27".
            requireView().profileNameLabel.text = String.format("%s, %d", profile.user!!.firstName, profile.user!!.age)

            requireView().profileBioLabel.setVisible(!profile.userBio.isNullOrBlank())
            requireView().profileBioLabel.text = profile.userBio

            // The three action buttons show only when the profile is not the signed-in user's. If
            // both ids are null, they compare equal and the buttons stay hidden.
            requireView().profileHitButton.setVisible(profile.user?.firebaseId != AuthManager.currentUser?.firebaseId)
            requireView().profileLikeButton.setVisible(profile.user?.firebaseId != AuthManager.currentUser?.firebaseId)
            requireView().profileChatButton.setVisible(profile.user?.firebaseId != AuthManager.currentUser?.firebaseId)
        }.addTo(rxBag)

        viewModel.canLike.subscribe {
            requireView().profileLikeButton.isEnabled = it
            // A disabled button stays visible but is dimmed to 0.7 alpha, and the same rule
            // applies to the super-like and chat buttons below.
            requireView().profileLikeButton.alpha = if (it) 1f else 0.7f
        }.addTo(rxBag)

        viewModel.canSuperLike.subscribe {
            requireView().profileHitButton.isEnabled = it
            requireView().profileHitButton.alpha = if (it) 1f else 0.7f
        }.addTo(rxBag)

        viewModel.canChat.subscribe {
            requireView().profileChatButton.isEnabled = it
            requireView().profileChatButton.alpha = if (it) 1f else 0.7f
        }.addTo(rxBag)

        viewModel.feedback.subscribe {
            // Each emission is a string resource id. The empty_string id hides the label, and any
            // other id is formatted with the profile's first name, or with "" when no profile has
            // loaded yet.
            requireView().profileFeedbackLabel.visibility = when (it) { R.string.empty_string -> View.GONE; else -> View.VISIBLE }
            requireView().profileFeedbackLabel.text = getString(it, viewModel.profile.value?.user?.firstName ?: "")
        }.addTo(rxBag)

        viewModel.userLocation.subscribe {
            // This is the distance from the profile's location to the device's own, and the card
            // stays hidden until the first location arrives.
            val distance = it.distanceTo(LocationManager.getUserLocation())
            requireView().profileDistanceCard.setVisible(true)
            requireView().profileDistanceLabel.text = DistanceUtils.formatDist(distance)
        }.addTo(rxBag)

        requireView().profileLikeButton.setOnClickListener { viewModel.like(false) }
        requireView().profileHitButton.setOnClickListener { viewModel.like(true) }
        requireView().profileChatButton.setOnClickListener {
            val intent = Intent(activity, ChatActivity::class.java)
            // ChatActivity receives the view model's id, not this fragment's argument.
            intent.putExtra("userId", viewModel.firebaseId)
            startActivity(intent)
        }

        // After a profile update, a toast is shown and the whole profile is loaded again.
        AuthManager.updateProfile.subscribe {
            Toast.makeText(activity, R.string.profile_updated, Toast.LENGTH_SHORT).show()
            viewModel.setup(firebaseId)
        }.addTo(rxBag)

        viewModel.visitProfileIfNeeded()

       // Show the interstitial ad once, unless ads have been removed
       AuthManager.shouldRemoveBanner.subscribe {
           // AuthManager.markAdShown runs before the ad is requested, so later emissions,
           // including those from other profile screens, skip the ad.
           if (!it && !AuthManager.adShown) {
               AuthManager.markAdShown()
               SmartAdInterstitial.showAd(activity!!, 2,
                       "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                       "YOUR_FACEBOOK_PLACEMENT_ID",true)
           }

       }.addTo(rxBag)
    }

    override fun onDetach() {
        // This undoes the visibleProfile assignment made in onViewCreated.
        AuthManager.visibleProfile = ""
        super.onDetach()
    }

    /**
     * BlockFragment gets this fragment as its listener in onOptionsItemSelected. Once a block is
     * confirmed, this shows a toast and pops the profile off the back stack.
     */
    override fun onUserBlocked() {
        Toast.makeText(activity, R.string.blocked_confirm_message, Toast.LENGTH_SHORT).show()
        activity?.popFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // The user's own profile gets the edit menu, and every other profile gets the menu holding
        // the report item.
        inflater?.inflate(if (firebaseId == AuthManager.currentUser?.firebaseId) R.menu.menu_profile_edit else R.menu.menu_other_profile, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.myProfileEdit -> {
                val intent = Intent(activity, EditActivity::class.java)
                intent.putExtra("editType", "profile")
                startActivity(intent)
            }

            R.id.myProfilePrivacy -> {
                startActivity(Intent(activity, PrivacyActivity::class.java))
            }

            R.id.profileReport -> {
                // This requires a loaded profile with a user, because both are force-unwrapped.
                // This fragment is passed as the BlockListener.
                BlockFragment.newInstance(viewModel.profile.value!!.user!!, this).show(childFragmentManager, "block")
            }
        }

        // Every branch falls through to the superclass result, including the items handled above.
        return super.onOptionsItemSelected(item)
    }


}

/*
 * The activity is the app's main screen and runs a chain of sign-in steps before any content
 * appears. On create it sends the user to the tutorial if needed, then checkSessionStatus either
 * starts FirebaseUI sign-in or goes straight to authenticate. A FirebaseUI result comes back
 * through onActivityResult, which calls checkSessionStatus again. The backend signin then leads to
 * signup, an error dialog, or startDatingApp, with an optional biometric prompt in between.
 * startDatingApp fills the drawer, subscribes to AuthManager relays into rxBag, and finally shows
 * any notification held in notificationIntent, which onCreate or onNewIntent may have stored.
 */
package com.jalnotro.loveplace.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.view.GravityCompat
import androidx.fragment.app.FragmentManager

import com.appizona.yehiahd.fastsave.FastSave
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.fragments.chats.list.ChatListFragment
import com.jalnotro.loveplace.fragments.credits.CreditsDialogFragment
import com.jalnotro.loveplace.fragments.newmatch.NewMatchFragment
import com.jalnotro.loveplace.fragments.notifications.NotificationsFragment
import com.jalnotro.loveplace.fragments.travelslist.TravelsListFragment
import com.jalnotro.loveplace.fragments.userlist.UsersListFragment
import com.jalnotro.loveplace.fragments.userprofile.ProfileFragment
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.objects.ChatsManager
import com.jalnotro.loveplace.objects.PurchaseUtils
import com.jalnotro.loveplace.utils.MainThreadExecutor
import com.jalnotro.loveplace.utils.showAlert
import com.jalnotro.lovewebservices.WsClient
import com.nowfal.kdroidext.kex.replaceFragment
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, FirebaseAuth.AuthStateListener {

    // Holds the subscriptions to AuthManager.credits and AuthManager.profileToGo made in
    // startDatingApp; onDestroy disposes it so those observers stop updating this activity's
    // views.
    var rxBag = CompositeDisposable()
    // Pending notification payload, read by showNotification; the chat and hit/visit/like branches
    // clear it, while the match branch leaves it set.
    var notificationIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        title = ""

        // Until the tutorial is marked watched, the tutorial screen replaces this one; the return
        // keeps drawer and sign-in setup from running on a finishing activity.
        if (AuthManager.tutorialWatched == false) {
            startActivity(Intent(this, TutorialActivity::class.java))
            finish()
            return
        }

        // The toggle ties the drawer to the toolbar's navigation button, and syncState makes the
        // indicator match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)
        checkSessionStatus()
        PurchaseUtils.startPurchaseUtils(this)

        // A launch intent with extras is only stored here; it is acted on when startDatingApp
        // calls showNotification, so the target screens open only after sign-in completes.
        if (intent.extras != null) {
            processNotification(intent)
        }
    }

    // While the activity is already running, a new intent is stored and shown at once, without
    // going through the sign-in chain again.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        this.notificationIntent = intent
        showNotification()
    }

    private fun processNotification(intent: Intent) {
        notificationIntent = intent
    }

    // Dispatches on the "type" extra, e.g. type "chat" with sender "abc" opens ChatActivity with
    // userId "abc"; a missing or unknown type, read as "", does nothing. Any exception, such as
    // extras!! on an intent without extras, is printed and swallowed.
    private fun showNotification() {
        try {
            notificationIntent?.let { intent ->
                val information = intent.extras!!

                when (information.getString("type", "")) {
                    "match" -> {
                        val partnerId = intent.getStringExtra("sender")
                        NewMatchFragment.newInstance(partnerId).show(supportFragmentManager, "newMatch")
                    }
                    "chat" -> {
                        // The local intent shadows the one from let; the sender is still read from
                        // the notification's extras.
                        val intent = Intent(this, ChatActivity::class.java)
                        intent.putExtra("userId", information.getString("sender"))
                        notificationIntent = null
                        startActivity(intent)
                    }
                    "hit", "visit", "like" -> {
                        // Clearing the whole back stack first makes the notifications list the
                        // root screen, so Back does not return to earlier fragments.
                        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        notificationIntent = null
                        replaceFragment(NotificationsFragment.newInstance(), R.id.fragmentContainer)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Sends the Firebase uid, or an empty string with no user, plus the localized language string
    // to the backend signin on an IO thread; the result is handled on the main thread in one of
    // three branches.
    fun authenticate() {

        val map = HashMap<String, String>()

        map["firebaseId"] = FirebaseAuth.getInstance().currentUser?.uid ?: ""
        map["language"] = getString(R.string.language)

        WsClient.webServices.signin(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ user ->

                    //Good
                    if (user.isSuccess) {

                        // Stores the signed-in user, pushes credits (0 when absent) to the credits
                        // relay, and requests banner removal unless bannerEnabled is exactly true,
                        // so a null value also removes it.
                        AuthManager.currentUser = user.result

                        AuthManager.credits.accept(user.result?.credits ?: 0)
                        AuthManager.shouldRemoveBanner.accept(user.result?.bannerEnabled != true)

                        // The "biometric" flag in FastSave defaults to false, so users who never
                        // enabled it go straight into the app.
                        if (FastSave.getInstance().getBoolean("biometric", false)) {
                            authenticateBiometrics()
                        } else {
                            startDatingApp()
                        }
                    }
                    //No success, but should signUp
                    else if (user.message == "MUST_SIGNUP") {
                        // The backend asks for signup, so the edit screen opens in "signup" mode
                        // and this activity finishes.
                        val intent = Intent(this, EditActivity::class.java)
                        intent.putExtra("editType", "signup")
                        startActivity(intent)
                        finish()
                    }
                    //No success, and any other error
                    else {
                        // For any other failure, Retry calls authenticate again with fresh
                        // parameters, and Cancel closes the activity.
                        AlertDialog.Builder(this).setTitle(R.string.error)
                                .setMessage(user.message ?: this.getString(R.string.error))
                                .setPositiveButton("Retry", { _, _ -> authenticate() })
                                .setNeutralButton(R.string.cancel, { _, _ -> finish() })
                                .show()
                    }

                    //Manage error
                }, {
                    // Network or parsing errors only show an alert with no retry, leaving the
                    // screen without loaded content.
                    this.showAlert("Error", it.localizedMessage)
                })
    }

    // Success, or the absence of biometric hardware or enrolled biometrics, continues into the
    // app; the "Exit app" negative button finishes the activity; any other error code neither
    // finishes nor continues.
    fun authenticateBiometrics() {

        // Prompt callbacks are posted to the main thread.
        val executor = MainThreadExecutor()

        val biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)

                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    finish()
                }

                if (errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT || errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) {
                    runOnUiThread { startDatingApp() }
                }
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)

                runOnUiThread {
                    startDatingApp()
                }
            }

            // A biometric that is read but not recognized lands here; the prompt stays open for
            // another attempt and nothing else happens.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
            }
        })

        val promptInfo = BiometricPrompt.PromptInfo.Builder().setTitle("Love Place authentication.")
                .setSubtitle("Please, authenticate with biometric sensors.")
                .setDescription("Love Place needs additional info to allow you to sign in.")
                .setNegativeButtonText("Exit app").build()

        biometricPrompt.authenticate(promptInfo)
    }

    // Subscribes this device to an FCM topic named by the Firebase uid, fills the drawer header
    // from AuthManager.currentUser, shows the users list, wires the header listeners, starts
    // ChatsManager, and then handles any pending notification.
    fun startDatingApp() {

        FirebaseAuth.getInstance().uid?.let {
            FirebaseMessaging.getInstance().subscribeToTopic(it)
        }

        val navView = nav_view.getHeaderView(0)

        navView.findViewById<TextView>(R.id.navViewTitle).text = AuthManager.currentUser?.firstName
        navView.findViewById<TextView>(R.id.navViewSubtitle).text = AuthManager.currentUser?.age.toString() + " years old"

        // The picture URL is WsClient.baseUrl + "getProfilePicture/" + firebaseId, and the
        // placeholder drawable shows while it loads.
        Picasso.get().load(WsClient.baseUrl + "getProfilePicture/" + AuthManager.currentUser?.firebaseId).placeholder(R.drawable.placeholder).into(navView.findViewById<ImageView>(R.id.navViewImage))

        replaceFragment(UsersListFragment.newInstance(), R.id.fragmentContainer)

        // The credits button shows each value pushed to the relay, e.g. 0 right after signin when
        // the user has no credits field.
        AuthManager.credits.subscribe {
            navView.findViewById<Button>(R.id.creditsButton).setText(it.toString())
        }.addTo(rxBag)

        navView.setOnClickListener {
            // Tapping the header opens the user's own profile as the root screen and closes the
            // drawer.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            replaceFragment(ProfileFragment.newInstance(AuthManager.currentUser?.firebaseId ?: ""), R.id.fragmentContainer)
            drawer_layout.closeDrawer(GravityCompat.START)
        }

        navView.findViewById<Button>(R.id.creditsButton).setOnClickListener {
            CreditsDialogFragment.newInstance().show(supportFragmentManager, "credits")
            drawer_layout.closeDrawer(GravityCompat.START)
        }

        nav_view.setCheckedItem(R.id.nav_nearby)

        ChatsManager.setup()

        // Each id emitted on profileToGo opens that profile after a 1000 ms delay, added to the
        // back stack, unless it is already the visible profile; exceptions from the transaction
        // are printed and ignored.
        AuthManager.profileToGo.subscribe { profileToGo ->
            Handler().postDelayed({
                try {
                    if (profileToGo != AuthManager.visibleProfile) {
                        replaceFragment(ProfileFragment.newInstance(profileToGo), R.id.fragmentContainer, true)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }, 1000)
        }.addTo(rxBag)

        showNotification()
    }

    // Subscriptions and the auth listener are released before super so no callback reaches a
    // destroyed activity.
    override fun onDestroy() {
        rxBag.dispose()
        FirebaseAuth.getInstance().removeAuthStateListener(this)
        super.onDestroy()
    }

    override fun onBackPressed() {

        // Back closes an open drawer first and only otherwise performs the default back
        // navigation.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Handle navigation view item clicks here.

        if (AuthManager.currentUser == null) {
            // Before signin completes there is no user, so returning false leaves the item
            // unselected and the drawer open.
            return false
        }

        // The fragment swap waits 230 ms, giving the drawer time to close before the transaction
        // runs.
        Handler().postDelayed({
            when (item.itemId) {
                R.id.nav_nearby -> {
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    replaceFragment(UsersListFragment.newInstance(), R.id.fragmentContainer)
                }
                R.id.nav_chats -> {
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    replaceFragment(ChatListFragment.newInstance(), R.id.fragmentContainer)

                }
                R.id.nav_travels -> {
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    replaceFragment(TravelsListFragment.newInstance(), R.id.fragmentContainer)

                }
                R.id.nav_send -> {
                    val appPackageName = packageName
                    // The market: scheme opens the store page for this app's own package.
                    val rateIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
                    startActivity(rateIntent)
                }

                R.id.nav_share -> {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Love Place")
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.jalnotro.loveplace")
                    startActivity(Intent.createChooser(shareIntent, "Love Place"))

                }

                R.id.nav_notifications -> {
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    replaceFragment(NotificationsFragment.newInstance(), R.id.fragmentContainer)
                }
            }

        }, 230)

        drawer_layout.closeDrawer(GravityCompat.START)

        // Returning true marks the tapped item as selected in the navigation view.
        return true
    }

    private fun checkSessionStatus() {

        // With no Firebase user, FirebaseUI sign-in starts and its result returns to
        // onActivityResult under request code RcSignIn. Otherwise the backend signin runs directly.
        if (FirebaseAuth.getInstance().currentUser == null) {

            val google = AuthUI.IdpConfig.Builder(AuthUI.GOOGLE_PROVIDER).build()
            val email = AuthUI.IdpConfig.Builder(AuthUI.EMAIL_PROVIDER).build()
            val facebook = AuthUI.IdpConfig.Builder(AuthUI.FACEBOOK_PROVIDER).build()

            val providers = arrayListOf(google, facebook)

            // The listener is added only on the FirebaseUI path, and onDestroy removes it in every
            // case.
            FirebaseAuth.getInstance().addAuthStateListener(this)

            startActivityForResult(AuthUI.getInstance()
                    .createSignInIntentBuilder()
                    .setAvailableProviders(providers)
                    .setTheme(R.style.AuthUITheme)
                    .setLogo(R.drawable.ic_firebase_logo_new)
                    .build(), AuthManager.RcSignIn)

        } else {
            authenticate()
        }
    }

    override fun onAuthStateChanged(auth: FirebaseAuth) {
        // Logs the current uid on each auth state change, with fixed fallback text when there is
        // no user.
        Log.d("CURRENT USER", FirebaseAuth.getInstance().currentUser?.uid ?: "stocazzo")
    }

    //// Activity RESULT

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // The request code of the FirebaseUI sign-in in checkSessionStatus.
        if (requestCode == AuthManager.RcSignIn) {

            val response = IdpResponse.fromResultIntent(data)

            if (resultCode == Activity.RESULT_OK) {

                val currentUser = FirebaseAuth.getInstance().currentUser

                // After RESULT_OK a Firebase user exists, so this second checkSessionStatus call
                // goes straight to authenticate.
                checkSessionStatus()

                // Successfully signed in

            } else if (resultCode == Activity.RESULT_CANCELED) {

                // Backing out of FirebaseUI sign-in closes the activity.
                finish()

            } else {

                // Any other result code is only logged, and the activity stays open without
                // signed-in content.
                Log.d("ERRORE", "ERRORE")
            }
        }
    }



    fun applyUserAndRestart() {
    }


}

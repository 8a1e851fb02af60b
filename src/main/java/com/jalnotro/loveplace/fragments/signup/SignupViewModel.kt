/*
 * Keeps the signup form's values in relays and builds a request map from them and the signed-in
 * Firebase user's id.
 */
package com.jalnotro.loveplace.fragments.signup

import com.google.firebase.auth.FirebaseAuth
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jalnotro.loveplace.base.BaseViewModel

import io.reactivex.Observable
import io.reactivex.functions.Function4

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class SignupViewModel : BaseViewModel() {

    var name: BehaviorRelay<String> = BehaviorRelay.createDefault("")
    var birthday: BehaviorRelay<Date> = BehaviorRelay.createDefault(Date())
    var gender: BehaviorRelay<Int> = BehaviorRelay.create()
    var iLike: BehaviorRelay<Int> = BehaviorRelay.create()

    /**
     * combineLatest emits only once all four relays hold a value, and gender and iLike start
     * empty. Until both are set nothing is emitted; after that only the name is checked, and a
     * blank name gives false.
     */
    var canSignup: Observable<Boolean> =
        Observable.combineLatest<String, Date, Int, Int, Boolean>(name, birthday, gender, iLike, Function4 { name, birthday, gender, iLike ->
            !name.isBlank()
        })

    fun getSignupMap(): HashMap<String, Any> {
        val locale = Locale.getDefault()
        val request = hashMapOf<String, Any>()
        // Produces a four-digit year, two-digit month and two-digit day, joined by hyphens, in
        // the digits the server reads whatever the device's language.
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        // Throws if no Firebase user is signed in, and the gender and iLike reads below throw if
        // those relays were never set.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        request["firebaseId"] = uid
        request["firstName"] = name.value!!
        request["sex"] = gender.value!!
        request["sexOrientation"] = iLike.value!!
        request["birthday"] = df.format(birthday.value!!)
        request["language"] = locale.language
        return request
    }

}

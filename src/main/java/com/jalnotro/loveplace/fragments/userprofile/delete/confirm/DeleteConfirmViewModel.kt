/*
 * Holds the state of the deletion confirmation screen and sends the deletion request. setup must
 * be called first: it stores the reason that deleteAccount sends, and it fills the warning, title
 * and subtitle relays that the fragment observes. deleteAccount calls the web service off the main
 * thread, then deletes the current Firebase user and reports through deleteSuccess. Request
 * failures go to the inherited error relay.
 */
package com.jalnotro.loveplace.fragments.userprofile.delete.confirm

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.loveplace.utils.ErrorModel
import com.jalnotro.loveplace.utils.readAsText
import com.jalnotro.lovewebservices.WsClient
import com.jalnotro.lovewebservices.objects.DeleteReason
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

class DeleteConfirmViewModel : BaseViewModel() {

    lateinit var reason: DeleteReason
    var deleteSuccess: PublishRelay<Boolean> = PublishRelay.create()
    /**
     * These relays start with empty values, so a subscriber always gets a value, and a reason not
     * listed in setup leaves the title and subtitle at empty_string.
     */
    var deleteWarning: BehaviorRelay<String> = BehaviorRelay.createDefault("")
    var deleteTitle: BehaviorRelay<Int> = BehaviorRelay.createDefault(R.string.empty_string)
    var deleteSubtitle: BehaviorRelay<Int> = BehaviorRelay.createDefault(R.string.empty_string)

    fun setup(context: Context, reason: DeleteReason) {
        this.reason = reason

        // Fall back to the English text when no localized asset exists
        val assetStream = try {
            // With a language string of fr this opens delete_fr.txt; an exception from the English
            // fallback is not caught.
            context.assets.open("delete_${context.getString(R.string.language)}.txt")
        } catch (e: Exception) {
            context.assets.open("delete_en.txt")
        }

        deleteWarning.accept(assetStream.readAsText())

        // Example: delete.findotherapp sets congratulations_title and congratulations_other; any
        // other reason keeps the current values.
        when (reason.reason) {
            "delete.offensive",
            "delete.stalking",
            "delete.privacy" -> {
                deleteTitle.accept(R.string.apologizes_title)
                deleteSubtitle.accept(R.string.apologizes_message)
            }
            "delete.findhere" -> {
                deleteTitle.accept(R.string.congratulations_title)
                deleteSubtitle.accept(R.string.congratulations_loveplace)
            }
            "delete.findotherapp" -> {
                deleteTitle.accept(R.string.congratulations_title)
                deleteSubtitle.accept(R.string.congratulations_other)
            }
        }
    }

    fun deleteAccount() {
        val params = HashMap<String, Any>()
        params["reason"] = reason.reason
        WsClient.webServices.deleteAccount(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            if (it.isSuccess) {
                val user = FirebaseAuth.getInstance().currentUser
                // With no signed-in user, deleteTask is null, onDeleted runs at once, the check
                // below fails, and the client signs out.
                val deleteTask = user?.delete()

                // Both branches emit true, so the dialog appears whenever the server reports
                // success; the Firebase deletion's outcome is read once it has completed.
                val onDeleted = {
                    if (deleteTask?.isSuccessful == true) {
                        deleteSuccess.accept(true)
                    } else {
                        // Firebase deletion not confirmed, sign out client
                        FirebaseAuth.getInstance().signOut()
                        deleteSuccess.accept(true)
                    }
                }
                if (deleteTask == null) onDeleted() else deleteTask.addOnCompleteListener { onDeleted() }
            } else {
                // A response without isSuccess becomes an exception carrying the server message,
                // or an empty message.
                throw Exception(it.message ?: "")
            }
        }, {
            // Failures are logged and published as an ErrorModel titled Error, with the localized
            // message or an empty one.
            it.printStackTrace()
            error.accept(ErrorModel("Error", it.localizedMessage ?: ""))
        })
    }

}

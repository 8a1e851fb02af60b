/*
 * Shows the chat detail for the user id passed in the "userId" extra and keeps that id in
 * AuthManager.visibleChat while the activity exists, resetting it to an empty string when the
 * activity is destroyed.
 */
package com.jalnotro.loveplace.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.fragments.chats.detail.ChatDetailFragment
import com.jalnotro.loveplace.objects.AuthManager
import com.nowfal.kdroidext.kex.replaceFragment

class ChatActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        val userId = intent.getStringExtra("userId")
        replaceFragment(ChatDetailFragment.newInstance(userId), R.id.fragmentContainer)
        AuthManager.visibleChat = intent.getStringExtra("userId")
    }

    override fun onDestroy() {
        AuthManager.visibleChat = ""
        super.onDestroy()
    }
}

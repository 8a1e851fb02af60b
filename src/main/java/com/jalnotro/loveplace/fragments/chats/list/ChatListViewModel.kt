/*
 * A view model that only has what BaseViewModel provides.
 */
package com.jalnotro.loveplace.fragments.chats.list

import com.jalnotro.loveplace.base.BaseViewModel

class ChatListViewModel : BaseViewModel()

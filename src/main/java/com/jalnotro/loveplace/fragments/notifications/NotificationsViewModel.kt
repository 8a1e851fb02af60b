/*
 * A view model with no state of its own beyond BaseViewModel.
 */
package com.jalnotro.loveplace.fragments.notifications

import com.jalnotro.loveplace.base.BaseViewModel

class NotificationsViewModel : BaseViewModel()

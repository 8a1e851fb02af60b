/*
 * A view model with nothing beyond what BaseViewModel gives it.
 */
package com.jalnotro.loveplace.fragments.newmatch

import com.jalnotro.loveplace.base.BaseViewModel

class NewMatchViewModel : BaseViewModel()

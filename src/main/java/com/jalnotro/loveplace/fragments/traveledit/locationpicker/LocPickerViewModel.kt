/*
 * Declares a view model that adds no members to BaseViewModel.
 */
package com.jalnotro.loveplace.fragments.traveledit.locationpicker

import com.jalnotro.loveplace.base.BaseViewModel

class LocPickerViewModel : BaseViewModel() {

}

/*
 * An empty ViewModel that TutorialFragment fetches; it holds no state.
 */
package com.jalnotro.loveplace.fragments.tutorial

import androidx.lifecycle.ViewModel

class TutorialViewModel : ViewModel()

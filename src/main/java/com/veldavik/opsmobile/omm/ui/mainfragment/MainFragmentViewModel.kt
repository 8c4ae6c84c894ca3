/*
 * Empty ViewModel with no state, obtained by MainFragment through ViewModelProviders.
 */
package com.veldavik.opsmobile.omm.ui.mainfragment

import androidx.lifecycle.ViewModel

class MainFragmentViewModel : ViewModel()

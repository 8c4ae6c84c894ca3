/*
 * Shows the main fragment layout and, once its activity exists, unlocks the host's menu drawer
 * with the value 256. A menu click with item id 9999 closes that drawer and is reported as
 * handled. The host activity must implement IMainMenuHolder, because both paths cast to it.
 */
package com.veldavik.opsmobile.omm.ui.mainfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders

import com.veldavik.omm.core.ui.mainmenu.IMainMenuHolder
import com.veldavik.opsmobile.core.common.MenuItemsHolder
import com.veldavik.opsmobile.omm.ui.common.BaseFragment
import com.veldavik.opsmobile.parking.R

class MainFragment : BaseFragment() {

    private var viewModel: MainFragmentViewModel? = null

    companion object {
        fun newInstance() = MainFragment()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model stays null until this point, so it cannot be used from onCreateView.
        viewModel = ViewModelProviders.of(this).get(MainFragmentViewModel::class.java)
        (activity as IMainMenuHolder).menuController.menuWrapper.unlockMenu(256)
    }

    override fun onMenuClick(menuItem: MenuItemsHolder): Boolean {
        if (menuItem.itemId == 9999) {
            (activity as IMainMenuHolder).menuController.menuWrapper.closeDrawer(256)
            return true
        }
        // Every other item id returns false, so this fragment does not handle the click.
        return false
    }
}

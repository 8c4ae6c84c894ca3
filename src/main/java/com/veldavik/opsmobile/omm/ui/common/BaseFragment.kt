/*
 * Fragments that extend this class receive main menu clicks through the activity-scoped
 * MainMenuViewModel, so all such fragments in one activity observe the same click events. A
 * subclass consumes a click by returning true from onMenuClick; otherwise the menu is toggled and
 * the router navigates from this fragment.
 */
package com.veldavik.opsmobile.omm.ui.common

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.veldavik.omm.core.ui.mainmenu.IMainMenuHolder
import com.veldavik.omm.core.ui.mainmenu.MainMenuViewModel
import com.veldavik.omm.core.util.EventObserver
import com.veldavik.omm.core.util.INavigationRouter
import com.veldavik.opsmobile.core.common.MenuItemsHolder
import org.koin.android.ext.android.inject

open class BaseFragment : Fragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to the activity rather than the fragment, so the fragment shares the menu view
        // model the activity holds.
        val model = ViewModelProviders.of(requireActivity()).get(MainMenuViewModel::class.java)
        model.menuClickEventLiveData.observe(this, EventObserver {
            processMenuClick(it)
        })
    }

    private fun processMenuClick(menuItem: MenuItemsHolder) {
        val navigationRouter: INavigationRouter by inject()
        if (!onMenuClick(menuItem)) {
            // The cast is unchecked: the host activity must implement IMainMenuHolder or this
            // throws ClassCastException.
            val mainMenuHolder = activity as IMainMenuHolder
            mainMenuHolder.menuController.menuWrapper.toggle(256)

            navigationRouter.navigate(requireActivity() as AppCompatActivity, this, menuItem)
        }
    }

    protected open fun onMenuClick(menuItem: MenuItemsHolder) : Boolean {
        return false
    }
}

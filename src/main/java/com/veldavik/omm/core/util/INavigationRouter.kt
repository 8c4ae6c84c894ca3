package com.veldavik.omm.core.util

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.veldavik.opsmobile.core.common.MenuItemsHolder

/**
 * Provides navigation support for going from the main activity to another menu item.
 */
interface INavigationRouter {
    /**
     * The fragment may be null, so implementations cannot rely on a current fragment.
     */
    fun navigate(activity: AppCompatActivity, fragment: Fragment?, menuItem: MenuItemsHolder)
}

package com.veldavik.omm.core.ui.mainmenu

// each activity which has main menu needs to have and override MainMenuController and corresponding ViewModel
interface IMainMenuHolder {
    /**
     * Each holder owns one controller, built around its own activity.
     */
    val menuController: MainMenuController
}

package com.veldavik.omm.core.ui.mainmenu

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.veldavik.omm.core.data.db.IOldDbDataSource
import com.veldavik.omm.core.data.settings.IAppSettings
import com.veldavik.omm.core.data.settings.IOperatorSettings

class MainMenuViewModelFactory(
    val application: Application,
    val oldDbDataSource: IOldDbDataSource,
    val appSettings: IAppSettings, // todo probably should have its own appSettings with its own dependencies!
    val operatorSettings: IOperatorSettings // todo probably should have its own appSettings with its own dependencies!
) : ViewModelProvider.Factory {

    /**
     * Only valid for MainMenuViewModel: modelClass is ignored, so asking for any other type fails
     * with ClassCastException at the caller.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return (MainMenuViewModel(
            application,
            oldDbDataSource,
            appSettings,
            operatorSettings
        ) as T)
    }
}

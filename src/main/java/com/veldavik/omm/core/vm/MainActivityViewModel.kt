package com.veldavik.omm.core.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.veldavik.opsmobile.core.utils.ApplicationSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivityViewModel(application: Application) :
    AndroidViewModel(application) {

    /**
     * Starts as null, meaning not yet checked; observers must treat null apart from false.
     */
    private val _isLoggedInLiveData = MutableLiveData<Boolean>(null)
    val isLoggedInLiveData: LiveData<Boolean>
        get() = _isLoggedInLiveData

    /**
     * Checks the stored session key on a background thread and posts a boolean result value of
     * whether we are logged in or not to {@see isLoggedInLiveData}
     */
    fun checkLoggedIn() {
        _isLoggedInLiveData.postValue(null) // Clear the previous result before checking again
        viewModelScope.launch {
            // The session key read runs off the main thread, which is why postValue is used.
            withContext(Dispatchers.IO) {
                _isLoggedInLiveData.postValue(isLoggedIn())
            }
        }
    }

    private fun isLoggedIn(): Boolean {
        // A null key and an empty key both count as logged out.
        return !ApplicationSettings.getSessionKey(getApplication<Application>()).isNullOrEmpty()
    }
}

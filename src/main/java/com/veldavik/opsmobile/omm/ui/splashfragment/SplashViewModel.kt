/*
 * Checks on an IO thread whether a non-empty session key is stored, and exposes the answer as
 * LiveData that starts as null and then becomes true or false.
 */
package com.veldavik.opsmobile.omm.ui.splashfragment

import android.app.Application
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.veldavik.opsmobile.core.utils.ApplicationSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashViewModel(application: Application) : AndroidViewModel(application) {

    private val mutableCheckStateLiveData: MutableLiveData<Boolean> = MutableLiveData(null)
    val checkStateLiveData: LiveData<Boolean>
        get() = mutableCheckStateLiveData

    fun checkLoggedIn() {
        // Resetting to null first means an observer sees "unknown" rather than a result left over
        // from an earlier check; postValue is used because the result arrives from an IO thread.
        mutableCheckStateLiveData.postValue(null)
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val isLoggedIn = isLoggedIn()
                mutableCheckStateLiveData.postValue(isLoggedIn)
            }
        }
    }

    @VisibleForTesting
    internal fun isLoggedIn(): Boolean {
        val authKey: String? = ApplicationSettings.getSessionKey(getApplication())
        // A missing key and an empty key both count as logged out, so only a stored key with at
        // least one character returns true.
        return !(authKey == null || authKey.isEmpty())
    }

}

/*
 * Performs a server logout and reports its progress as a LiveData of LogoutResult. Unless forced,
 * it answers PENDING_WORK without contacting the server when the current session's
 * ViolationRepository still has uploads pending. Otherwise it launches a coroutine on the IO
 * dispatcher that calls ServerCalls.logout with the stored session key. The server callback is
 * then mapped onto OK or NETWORK_ERROR, and the remembered credentials and session key are cleared
 * only on OK.
 */
package com.veldavik.opsmobile.omm.ui.loginfragment

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.veldavik.omm.core.data.db.IOldDbDataSource
import com.veldavik.omm.core.data.settings.IAppSettings
import com.veldavik.opsmobile.core.IJsonHttpResponseHandler
import com.veldavik.opsmobile.core.http.ServerCalls
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.core.repositories.ViolationRepository
import com.veldavik.opsmobile.core.utils.PLog
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LoginViewModel(
    application: Application,
    private val oldDbDataSource: IOldDbDataSource,
    private val appSettings : IAppSettings,
    private val sessionRepository: SessionRepository) :
    AndroidViewModel(application) {

    enum class LogoutResult {
        LOADING, OK, NETWORK_ERROR, PENDING_WORK
    }

    companion object {
        val LOG_TAG: String = PLog.makeLogTag(LoginViewModel::class.java)
    }

    fun logout(forceLogout : Boolean = false): LiveData<LogoutResult> {
        // Looked up in the current session's scope on every call, so the check applies to
        // whichever session is active now.
        val violationRepository: ViolationRepository =
            sessionRepository.getSessionScope().get(ViolationRepository::class.java)
        if (violationRepository.violationsPendingUpload() && !forceLogout) {
            // This LiveData already holds PENDING_WORK and no coroutine is started, so nothing
            // else is ever posted to it.
            return MutableLiveData(LogoutResult.PENDING_WORK)
        }

        // Starts at LOADING, so an observer sees that state immediately, before the coroutine
        // runs.
        val data = MutableLiveData(LogoutResult.LOADING)

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // postValue is required here because setValue may only be called on the main
                // thread.
                data.postValue(LogoutResult.LOADING)
                // The key is read before the call, so the value sent to the server is the one
                // stored before success sets it to null.
                val sessionKey = appSettings.sessionKey
                val responseHandler = object : IJsonHttpResponseHandler {
                    public override fun handleResponse(response: JSONObject?, callType: ServerCalls.CallType?) {
                        // A callback for any other call type posts nothing, which leaves the
                        // LiveData at LOADING.
                        if (callType === ServerCalls.CallType.LOGOUT) {
                            // Only a body whose status field equals 200 counts as success. getInt
                            // throws JSONException if that field is missing or not numeric.
                            if (response != null && response.getInt("status") == 200) {
                                appSettings.setRememberMe(false)
                                appSettings.setPassword(null)
                                appSettings.sessionKey = null
                                data.postValue(LogoutResult.OK)
                            } else {
                                data.postValue(LogoutResult.NETWORK_ERROR)
                            }
                        }
                    }

                    public override fun handleError(throwable: Throwable?, responseBody: String?) {
                        throwable?.let {
                            PLog.e(LOG_TAG, throwable)
                        }
                        // Every error path ends here, whether or not a throwable was supplied.
                        data.postValue(LogoutResult.NETWORK_ERROR)
                    }

                    public override fun handleTimeout(callType: ServerCalls.CallType?) {
                        PLog.e(LOG_TAG, IOException("timeout"))
                        data.postValue(LogoutResult.NETWORK_ERROR)
                    }
                }
                val serverCalls = ServerCalls.makeCommonInstance(responseHandler)

                serverCalls.logout(sessionKey)
            }
        }

        return data
    }

}

/*
 * Shows the splash layout and, once the view model reports whether a session key is stored,
 * navigates either to the main screen (true) or to the login screen (false). The observer is
 * registered before checkLoggedIn is called, and it skips the initial null value, so no navigation
 * happens until the background check posts a real answer.
 */
package com.veldavik.opsmobile.omm.ui.splashfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.veldavik.opsmobile.parking.R

class SplashFragment : Fragment() {
    private lateinit var viewModel: SplashViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.splash_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(SplashViewModel::class.java)
        viewModel.checkStateLiveData.observe(
            this,
            Observer { checkState ->
                // null means the check is still running
                if (checkState != null) {
                    if (checkState) {
                        findNavController().navigate(R.id.action_splashFragment_to_mainFragment)
                    } else {
                        findNavController().navigate(R.id.action_splashFragment_to_loginFragment)
                    }
                }
            }
        )
        // Called after observe so the posted result reaches the live observer; each
        // onActivityCreated starts a new check, which first resets the value to null.
        viewModel.checkLoggedIn()
    }
}

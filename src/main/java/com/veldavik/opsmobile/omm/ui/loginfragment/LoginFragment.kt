/*
 * Inflates the login_fragment layout and, once the host activity is created, fetches a
 * LoginViewModel from Koin.
 */
package com.veldavik.opsmobile.omm.ui.loginfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import org.koin.androidx.viewmodel.ext.android.getViewModel
import com.veldavik.opsmobile.parking.R

class LoginFragment : Fragment() {

    companion object {
        fun newInstance() = LoginFragment()
    }

    private lateinit var viewModel: LoginViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.login_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Koin's fragment extension uses the fragment as owner, so this is not the activity-scoped
        // instance that LoginHelper obtains.
        viewModel = getViewModel<LoginViewModel>()
    }

}

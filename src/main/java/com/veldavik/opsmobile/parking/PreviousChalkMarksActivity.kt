package com.veldavik.opsmobile.parking

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.veldavik.opsmobile.parking.viewmodels.ChalkingViewModel
import org.koin.android.ext.android.getKoin

class PreviousChalkMarksActivity: ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel: ChalkingViewModel = getKoin().get()
        // Loading is requested before setContent, so Content gets a view model that has already
        // been asked for the previous chalk marks.
        viewModel.getPreviousChalkMarks()
        setContent {
            Content(this, viewModel)
        }
    }
}

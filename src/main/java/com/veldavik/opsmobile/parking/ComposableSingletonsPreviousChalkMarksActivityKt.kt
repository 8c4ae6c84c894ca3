/*
 * Holds three composable lambdas: the recent-activities title text, and gray back-arrow and
 * refresh icons. They are object-level vals, so each lambda is created once and reused by every
 * composition instead of being built again each time.
 */
package com.veldavik.opsmobile.parking

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

// Shared composable lambdas used by the previous chalk marks screen
object ComposableSingletonsPreviousChalkMarksActivityKt {

    internal val `lambda-1`: @Composable () -> Unit = {
        Text(stringResource(R.string.menu_recent_activities))
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, "", tint = Color.Gray)
    }

    internal val `lambda-3`: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, "", tint = Color.Gray)
    }
}

/*
 * Shows the list of previous chalk marks held by a ChalkingViewModel that is resolved from Koin.
 * onCreate starts the fetch before the UI is set, so the first frame already waits on the
 * previousChalkMarks LiveData. Content builds the themed scaffold, whose two toolbar buttons close
 * the activity or run the same fetch again. PreviousChalkMarks observes that LiveData and picks
 * one of three views: a spinner while no value has arrived, a message for an empty list, or a lazy
 * list with one card per mark.
 */
package com.veldavik.opsmobile.parking

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldavik.opsmobile.parking.ui.theme.OpsmanmobileTheme
import com.veldavik.opsmobile.parking.viewmodels.ChalkingViewModel
import org.koin.android.ext.android.getKoin

class PreviousChalkMarksActivity: ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model is resolved from the Koin container. Whether this instance is shared with
        // other screens depends on how the Koin module declares it.
        val viewModel: ChalkingViewModel = getKoin().get()
        // This fetch runs before setContent, so the spinner branch in PreviousChalkMarks shows
        // until the LiveData first emits.
        viewModel.getPreviousChalkMarks()
        setContent {
            // The activity is passed in so the toolbar navigation button can finish it.
            Content(this, viewModel)
        }
    }
}

/**
 * Both parameters are nullable. A null activity makes the navigation button do nothing, and a null
 * model makes the refresh button do nothing.
 */
@Composable
fun Content(activity: Activity?, model: ChalkingViewModel?) {
    OpsmanmobileTheme {
        // A surface container using the 'background' color from the theme
        Surface(color = MaterialTheme.colors.background) {
            Scaffold(
                    topBar = {
                        TopAppBar(
                                { Text(stringResource(R.string.title_activity_previous_chalk_marks)) },
                                navigationIcon = {
                                    IconButton(onClick = {
                                        activity?.finish()
                                    }) {
                                        // This button shows the Menu glyph, but tapping it calls
                                        // finish() on the activity.
                                        Icon(Icons.Filled.Menu, contentDescription = null)
                                    }
                                },
                                actions = {
                                    IconButton(onClick = {
                                        model?.getPreviousChalkMarks()
                                    })
                                    {
                                        // Refresh runs the same fetch as onCreate. The list
                                        // redraws when previousChalkMarks emits a new value.
                                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                                    }
                                },
                                backgroundColor = colorResource(R.color.actionbar_color_light),
                                contentColor = Color.Black)
                    },
                    ) {
                // FillBounds stretches the tile drawable to the given bounds, so its aspect ratio
                // is not kept.
                Image(painter = painterResource(R.drawable.tiled_bg),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.FillBounds)
                Divider(color = colorResource(R.color.orange), thickness = 2.dp)
                PreviousChalkMarks(chalkingViewModel = model!!)
            }
        }
    }
}

@Preview (showBackground = true)
@Composable
fun DefaultPreview() {
    Content(null, null)
}

@Composable
fun PreviousChalkMarks(chalkingViewModel: ChalkingViewModel) {
    // observeAsState is given no initial value, so the state stays null until the LiveData holds a
    // value. Null therefore means the data is still loading, not that the list is empty.
    val pcmList = chalkingViewModel.previousChalkMarks.observeAsState()
    // While the state is null, a centred gray spinner fills the whole area.
    when (pcmList.value == null) {
        true -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = Color.Gray, strokeWidth = 2.dp)
            }
        }
        false -> {
            // In this branch the value is already non-null, so only an empty list reaches the "no
            // entries" message.
            when ((pcmList.value == null) || (pcmList.value!!.isEmpty())) {
                true -> {
                    Text(text = stringResource(R.string.no_entries_found),
                            modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 10.dp),
                            fontSize = 20.sp,
                            textAlign = TextAlign.Center)
                }
                false -> {
                    LazyColumn {
                        // The value is copied into a local so that the null check smart-casts it
                        // for use inside the items lambda.
                        val list = pcmList.value
                        if (list != null) {
                            // Rows are built from the list size and read by index, with no keys,
                            // so Compose tracks each row by its position.
                            items(list.size) { index ->
                                val pcm = list[index]
                                Card(modifier = Modifier.fillMaxWidth(), backgroundColor = Color.Transparent, elevation = 0.dp) {
                                    Column(
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        // The plate and state abbreviation are joined on one line,
                                        // for example "ABC123 (CA)".
                                        Text(text = "${pcm.licenseplatenumber} (${pcm.stateabbreviation})",
                                            fontSize = 24.sp,
                                            modifier = Modifier.padding(
                                                horizontal = 10.dp
                                            )
                                        )
                                        // The created text is shown exactly as received, with no
                                        // date formatting.
                                        Text(text = pcm.created,
                                            fontSize = 20.sp,
                                            modifier = Modifier.padding(
                                                horizontal = 10.dp
                                            )
                                        )
                                        Text(text = pcm.location,
                                            fontSize = 20.sp,
                                            modifier = Modifier.padding(
                                                horizontal = 10.dp
                                            )
                                        )
                                        // A thin gray divider ends each card and separates it from
                                        // the next row.
                                        Divider(color = Color.Gray, thickness = 1.dp)
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }
}

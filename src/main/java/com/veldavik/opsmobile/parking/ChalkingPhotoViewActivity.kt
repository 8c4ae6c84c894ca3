/*
 * Shows the uploaded photos of one chalk mark in a horizontal list, with an "N of M" counter and
 * next, previous and exit buttons. The chalk mark comes from the "chalkMarkId" extra, which is 0
 * when missing. The view model from Koin's root scope supplies the photos, and they are submitted
 * to the viewer adapter once, at creation. Both buttons work from the last completely visible
 * position, and the counter works from the last visible one.
 */
package com.veldavik.opsmobile.parking

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldavik.opsmobile.parking.viewmodels.ChalkingViewModel
import org.koin.android.ext.android.getKoin

class ChalkingPhotoViewActivity : AppCompatActivity() {

    private lateinit var viewModel: ChalkingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chalking_photo_view)

        val viewAdapter = ChalkingPhotosViewerAdapter()
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        val recyclerView = findViewById<RecyclerView>(R.id.photos).apply {
            this.layoutManager = layoutManager
            adapter = viewAdapter
        }
        val photoCountsTextView = findViewById<TextView>(R.id.photo_counts)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // With nothing laid out the position is -1, so the sum is 0 and the guard keeps
                // the old text; with the last visible index 2 of 5 items it shows "3 of 5".
                val position = layoutManager.findLastVisibleItemPosition() + 1
                if (position > 0)
                    photoCountsTextView.text = "$position of ${viewAdapter.itemCount}"
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        viewModel = getKoin()._scopeRegistry.rootScope.get()

        val chalkMarkId = intent.getIntExtra("chalkMarkId", 0)
        viewAdapter.submitList(viewModel.getUploadedChalkingPhotos(chalkMarkId))

        findViewById<Button>(R.id.next_button).setOnClickListener {
            // With 5 items, index 4 is the last, so nothing happens; when no item is fully visible
            // the index is -1 and this scrolls to item 0.
            if (layoutManager.findLastCompletelyVisibleItemPosition() < (viewAdapter.itemCount - 1))
                layoutManager.scrollToPosition(layoutManager.findLastCompletelyVisibleItemPosition() + 1)
        }

        findViewById<Button>(R.id.previous_button).setOnClickListener {
            // An index of 0 or -1 leaves the list where it is.
            if (layoutManager.findLastCompletelyVisibleItemPosition() > 0)
                layoutManager.scrollToPosition(layoutManager.findLastCompletelyVisibleItemPosition() - 1)
        }

        findViewById<Button>(R.id.exit_button).setOnClickListener {
            finish()
        }
    }
}

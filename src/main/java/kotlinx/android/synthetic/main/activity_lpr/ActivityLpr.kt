/*
 * Extension properties on Activity that give typed access to the views of the activity_lpr layout.
 * Each getter calls findViewById afresh on every read, so nothing is cached and each access
 * searches the view tree; the view type comes from the property's declared type, and a view of
 * another class under that id fails with a ClassCastException at the read. Reads only make sense
 * after the activity has set this layout as its content.
 */
package kotlinx.android.synthetic.main.activity_lpr

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.veldavik.opsmobile.parking.R

/**
 * The views of layout activity_lpr under their id names, looked up on the activity at each use.
 */
val Activity.lpr_toolbar: Toolbar get() = findViewById(R.id.lpr_toolbar)
val Activity.still_image: ImageView get() = findViewById(R.id.still_image)
/**
 * CameraX's PreviewView, the surface where the live camera preview is shown.
 */
val Activity.camera_preview: PreviewView get() = findViewById(R.id.camera_preview)
val Activity.camera_capture_button: ImageButton get() = findViewById(R.id.camera_capture_button)
val Activity.captures: RecyclerView get() = findViewById(R.id.captures)
val Activity.processingImageProgress: ProgressBar get() = findViewById(R.id.processingImageProgress)
val Activity.parsed_lpn_text_view: TextView get() = findViewById(R.id.parsed_lpn_text_view)
/**
 * A ConstraintLayout Group: changing its visibility changes every view it references, so those
 * views are shown or hidden together.
 */
val Activity.lpr_clear_capture: Group get() = findViewById(R.id.lpr_clear_capture)
val Activity.valid_parking_right_recalled: ImageView get() = findViewById(R.id.valid_parking_right_recalled)
val Activity.invalid_parking_right_recalled: ImageView get() = findViewById(R.id.invalid_parking_right_recalled)
val Activity.unknown_parking_right_recalled: ImageView get() = findViewById(R.id.unknown_parking_right_recalled)
val Activity.issue_citation_button: Button get() = findViewById(R.id.issue_citation_button)
val Activity.lpr_settings: Group get() = findViewById(R.id.lpr_settings)
/**
 * A plain LinearLayout, unlike the Group properties, so its children are laid out inside it.
 */
val Activity.lpr_camera_flash_settings_group: LinearLayout get() = findViewById(R.id.lpr_camera_flash_settings_group)
val Activity.lpr_delete_capture: Group get() = findViewById(R.id.lpr_delete_capture)
val Activity.scan_sticker_button: Button get() = findViewById(R.id.scan_sticker_button)
val Activity.frame_layout: FrameLayout get() = findViewById(R.id.frame_layout)
val Activity.lpr_offline_indicator: TextView get() = findViewById(R.id.lpr_offline_indicator)

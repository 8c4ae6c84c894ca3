/*
 * Lets a ConstraintLayout Group register one click listener on every view it references.
 */
package com.veldavik.opsmobile.parking.utils

import android.view.View
import androidx.constraintlayout.widget.Group

fun Group.addOnClickListener(
    listener: (View) -> Unit) {
    referencedIds.forEach { id ->
        rootView.findViewById<View>(id).setOnClickListener(listener)
    }
}

/*
 * Groups the candidate lists for each recognized vehicle attribute, one list per attribute.
 */
package com.veldavik.opsmobile.parking.utils

data class Vehicle(
    val body_type: List<BodyType>,
    val color: List<Color>,
    val make: List<Make>,
    val make_model: List<MakeModel>,
    val orientation: List<Orientation>,
    val year: List<Year>
)

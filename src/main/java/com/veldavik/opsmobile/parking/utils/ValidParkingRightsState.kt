/*
 * A member-less EvaluatedState that is identified purely by its type.
 */
package com.veldavik.opsmobile.parking.utils

class ValidParkingRightsState : EvaluatedState {
}

/*
 * An EvaluatedState with no members, so it is identified only by its type.
 */
package com.veldavik.opsmobile.parking.utils

class UnknownPlateState : EvaluatedState {
}

/*
 * An EvaluatedState with no members, told apart from other states only by its type.
 */
package com.veldavik.opsmobile.parking.utils

class InValidParkingRightsState : EvaluatedState
{
}

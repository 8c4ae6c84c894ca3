/*
 * Empty marker interface; InValidParkingRightsState implements it without adding members.
 */
package com.veldavik.opsmobile.parking.utils

interface EvaluatedState {
}

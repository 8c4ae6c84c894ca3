/*
 * Empty marker interface that declares no members for implementers to provide.
 */
package com.veldavik.opsmobile.parking.utils

interface CaptureState {
}

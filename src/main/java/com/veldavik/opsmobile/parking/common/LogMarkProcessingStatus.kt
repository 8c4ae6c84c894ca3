/*
 * Lists three processing states, IDLE, PROCESSING and PROCESSED, without defining any transitions
 * between them.
 */
package com.veldavik.opsmobile.parking.common

enum class LogMarkProcessingStatus {
        IDLE, 
        PROCESSING, 
        PROCESSED
}

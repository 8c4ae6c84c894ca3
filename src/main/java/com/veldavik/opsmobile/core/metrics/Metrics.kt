/*
 * Holds metric name constants in a companion object, so callers use Metrics.NAME without an
 * instance. MetricsRepository adds the prefix "android.omm." before sending, giving names like
 * android.omm.barcode.scan.
 */
package com.veldavik.opsmobile.core.metrics

/** Collection of static metric names. */
class Metrics {
    companion object {
        const val BARCODE_SCAN = "barcode.scan"
        const val CHALKING_MARK = "chalking.mark"
        const val GPS_LOCATION = "gps.location"
        const val ISSUANCE = "issuance"
        const val ISSUANCE_TIME = "issuance.time"
        const val LPR_CAPTURE_CLEAR = "lpr.capture.clear"
        const val LPR_CAPTURE_RECALLED = "lpr.capture.recalled"
        const val LPR_CAPTURE_RESULT = "lpr.capture.result"
        const val LPR_LAUNCHED = "lpr.launched"
        const val LPR_PHOTO_CAPTURED = "lpr.photo.captured"
        const val NETWORK_ERROR = "network.error"
        const val NETWORK_REQUEST = "network.request"
        /**
         * Its value is the request duration in milliseconds and is logged only for successful
         * responses; failures log NETWORK_ERROR with the HTTP code instead.
         */
        const val NETWORK_TIME = "network.request.time"
        const val OFFICER_REPORT = "officer.report"
        const val OFFICER_REPORT_IMAGE = "officer.report.image"
        const val PRINTER_TYPE = "printer.type"
        const val START_MONITORING = "start.monitoring"
        const val SUBMIT_BUG_REPORT = "submit.bug.report"
        const val TICKET_FORMAT = "ticket.format"
        const val VOID_TICKET = "void.ticket"
    }
}

/*
 * Pairs the nested log mark id object with an integer status, so the id sits at data.log_mark.id.
 */
package com.veldavik.opsmobile.parking.common

data class LogMarkResponse (
        val data: LogMarkObjectToFixInApi,
        val status: Int
)

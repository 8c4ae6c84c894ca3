/*
 * Nests a LogMarkId under the log_mark key, so the id is reached as log_mark.id.
 */
package com.veldavik.opsmobile.parking.common

data class LogMarkObjectToFixInApi (
        val log_mark: LogMarkId
)

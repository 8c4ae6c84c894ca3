/*
 * Builds the server endpoint addresses once from the app's server mode, and forms an operator's
 * zone status channel name. Each endpoint is the chosen base address plus a fixed script path.
 */
package com.veldavik.opsmobile.core

class Environment {
    companion object {
        private var baseUrl = ""

        val operatorApi: String
        val parkMonitorApi: String
        val ticketingApi: String
        val eventsApi: String
        val officerReportsApi: String
        val permitApi: String
        val alertsApi: String

        /**
         * This runs once, on first use of the companion, so the server mode read here fixes every
         * endpoint for the life of the process.
         */
        init {
            // Any mode other than 2, 3, 4 or 5 falls to the else base address.
            baseUrl = when (TicketingApp.getInstance().serverMode) {
                2 -> "https://mobile.us-east-1.staging.example/server/opmgmt/api"
                3 -> "https://mobile.us-east-1.dev.example/opmgmt/api"
                5 -> "https://api-eu.example/apps/v7/server/opmgmt/api"
                4 -> "https://api-ca.example/apps/v7/server/opmgmt/api"
                else -> "https://api-us.example/apps/v7/server/opmgmt/api"
            }
            operatorApi = "$baseUrl/index.php"
            parkMonitorApi = "$baseUrl/parkmonitor_index.php"
            ticketingApi = "$baseUrl/violations_index.php"
            eventsApi = "$baseUrl/events_index.php"
            officerReportsApi = "$baseUrl/officerreports_index.php"
            permitApi = "$baseUrl/permits_index.php"
            alertsApi = "$baseUrl/alerts_index.php"
        }

        fun pubnubChannelName(operatorId: String): String {
            // Unlike the endpoints, this reads the server mode on each call.
            val channel = when (TicketingApp.getInstance().serverMode) {
                2 -> "PRO_ZONE_STATUS_CHN_STAGING"
                else -> "PRO_ZONE_STATUS_CHN"
            }
            // The operator id is appended with no separator.
            return channel + operatorId
        }
    }
}

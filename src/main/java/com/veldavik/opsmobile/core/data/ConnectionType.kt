/*
 * Network link kinds: cellular generations, Wi-Fi, or UNKNOWN when none match.
 */
package com.veldavik.opsmobile.core.data

enum class ConnectionType {
    CELLULAR_2G,
    CELLULAR_3G,
    CELLULAR_4G,
    CELLULAR_5G,
    WIFI,
    UNKNOWN
}

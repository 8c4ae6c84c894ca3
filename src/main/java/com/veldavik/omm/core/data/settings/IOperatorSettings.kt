/*
 * Declares a boolean operator-setting lookup by key, with a caller-supplied fallback.
 */
package com.veldavik.omm.core.data.settings

interface IOperatorSettings {
    fun getBooleanOperatorSetting(key: String, defaultValue : Boolean): Boolean
}

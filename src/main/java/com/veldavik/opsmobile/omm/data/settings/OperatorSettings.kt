/*
 * Implements IOperatorSettings by forwarding boolean lookups, together with the caller's default
 * value, to the static OperatorSetting helper using the held context.
 */
package com.veldavik.opsmobile.omm.data.settings

import android.content.Context
import com.veldavik.omm.core.data.settings.IOperatorSettings
import com.veldavik.opsmobile.core.common.OperatorSetting

class OperatorSettings(val context: Context) : IOperatorSettings {
    override fun getBooleanOperatorSetting(key: String, defaultValue: Boolean): Boolean {
        return OperatorSetting.getBooleanOperatorSetting(context, key, defaultValue)
    }

}

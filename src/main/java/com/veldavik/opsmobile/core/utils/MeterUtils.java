/*
 * Finds a meter number among user-defined fields.
 */
package com.veldavik.opsmobile.core.utils;

import android.content.Context;

import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.common.UserDef;

import java.util.ArrayList;

public class MeterUtils {

	public static String getMeterNumberFromUserDefs(Context context, ArrayList<UserDefLayout> userDefs) {
		for (UserDefLayout userDefLayout : userDefs) {
			UserDef userDef = userDefLayout.getUserDef();
			// The first field whose label contains either meter label string wins; with no match
			// the result is an empty string.
			if (userDef.getLabel().contains(context.getString(R.string.meter_number)) || userDef.getLabel().contains(context.getString(R.string.meter_num))) {
				return userDefLayout.getValue();
			}
		}
		return "";
	}
}

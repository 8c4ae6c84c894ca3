/*
 * Turns magnetic stripe reader data off, or on only when three checks pass; enableSwipe sends its
 * result either way, so a failed check also turns data off.
 */
package com.rensalix.n5library.MagneticStripeReader;

import com.rensalix.n5library.N5Globals;
import com.rensalix.n5library.N5Information;
import com.rensalix.n5library.peripheralpower.PeripPwrControl;
import com.rensalix.n5library.peripheralpower.PeripPwrSetting;

public class MSRSecurity {

	// disables magnetic stripe reader data
	public static void disableSwipe() {
		N5Globals.getServiceClient().setMsrDataEnable(false);
	}

	// enable magnetic strip reader if all checks pass
	public static boolean enableSwipe(int numOfCards, int magicNumber) {
		PeripPwrControl perip = new PeripPwrControl();

		boolean magReaderEnabled = perip.getSetting(PeripPwrSetting.MAGNETICSTRIPEREADER);
		// With numOfCards 2 the expected value is 4 + 10 + 7 = 21; the int arithmetic wraps for
		// very large counts.
		boolean magicNumOk = numOfCards * numOfCards + numOfCards * 5 + 7 == magicNumber;
		boolean passChecks = (magReaderEnabled && N5Information.isPlatformAvailable() && magicNumOk);

		N5Globals.getServiceClient().setMsrDataEnable(passChecks);
		return passChecks;
	}

}

package com.rensalix.n5library.N5FirmwareUpdate;

import com.rensalix.n5library.N5Globals;
import com.rensalix.n5library.N5Information;

public class N5FirmwareUpdate {

	// start firmware update, returns -1 if the platform is not available
	public int startFirmwareUpdate() {
		if (! N5Information.isPlatformAvailable())
			return -1;

		N5Globals.getServiceClient().startFirmwareUpdate();
		return 0;
	}

}

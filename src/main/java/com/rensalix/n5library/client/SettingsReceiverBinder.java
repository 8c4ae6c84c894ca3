/*
 * Listens for the service's settings-changed broadcast and copies whatever settings it carries
 * into ReaderState. Each extra is checked on its own, so one intent can update several settings.
 * Integer extras are stored directly, and JSON string extras are parsed with Gson into their
 * settings classes. The constructor calls startListening itself.
 */
package com.rensalix.n5library.client;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.rensalix.n5library.broadcast.BroadcastListener;
import com.rensalix.n5library.note5.AudioSettingValues;
import com.rensalix.n5library.note5.BatteryHeaterSettingValues;
import com.rensalix.n5library.note5.LightLevelSettingValues;
import com.rensalix.n5library.note5.PowerTransferSettingValues;

public class SettingsReceiverBinder  {

	private BroadcastListener receiver;
	
	public SettingsReceiverBinder(Context context)
	{
		receiver = new 	BroadcastListener(context,"com.rensalix.n5service.ACTION_N5_SETTINGS_CHANGED")  {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.hasExtra("power"))
				{
					// hasExtra is checked first, so the 0 default is used only when the extra
					// exists but is not an int.
					int bl = intent.getIntExtra("power", 0);
					ReaderState.setPowerSettings(bl);

				}
				if (intent.hasExtra("barcode"))
				{
					int bl = intent.getIntExtra("barcode", 0);
					ReaderState.setBarcodeSettings(bl);

				}
				if (intent.hasExtra("powertransfer"))
				{
					String pt = intent.getStringExtra("powertransfer");
					// A present but null string extra is skipped, leaving the stored settings
					// unchanged.
					if (pt != null)
					{
						PowerTransferSettingValues set = new Gson().fromJson(pt, PowerTransferSettingValues.class);
						ReaderState.setPowerTransfer(set);
					}

				}
				if (intent.hasExtra("keylightlevels"))
				{
					String pt = intent.getStringExtra("keylightlevels");
					if (pt != null)
					{
						LightLevelSettingValues set = new Gson().fromJson(pt, LightLevelSettingValues.class);
						ReaderState.setKeypadLightLevel(set);
					}
					// The display light levels are read only inside the keylightlevels branch, so
					// an intent carrying ledlightlevels alone changes nothing.
					String pt2 = intent.getStringExtra("ledlightlevels");
					if (pt2 != null)
					{
						LightLevelSettingValues set = new Gson().fromJson(pt2, LightLevelSettingValues.class);
						ReaderState.setDisplayLightLevel(set);
					}

				}
				if (intent.hasExtra("batteryheater"))
				{
					String pt = intent.getStringExtra("batteryheater");
					if (pt != null)
					{
						BatteryHeaterSettingValues set = new Gson().fromJson(pt, BatteryHeaterSettingValues.class);
						ReaderState.setBatteryHeaterSettings(set);
					}

				}
				if (intent.hasExtra("audio"))
				{
					String pt = intent.getStringExtra("audio");
					if (pt != null)
					{
						AudioSettingValues set = new Gson().fromJson(pt, AudioSettingValues.class);
						ReaderState.setAudioSettings(set);
					}

				}
			}
			
		};
		receiver.startListening();
	}

}

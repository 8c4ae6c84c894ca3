/*
 * Receives reply messages from the remote N5 service and turns them into ReaderState updates.
 * handleMessage maps message.what to an N5Command, reads the payload from the reply Bundle with
 * the small read helpers, and stores it. For readiness and printer status it first compares
 * against the stored values and sends a notification only on a change. Every reply, known or not,
 * is then passed to N5Globals.getWorker().onMessage.
 */
package com.rensalix.n5library.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.rensalix.command.N5Command;
import com.rensalix.n5library.N5Globals;
import com.rensalix.n5library.note5.PowerTransferSettingValues;
import com.rensalix.util.Logger2;

public class N5ReplyHandler extends Handler {

	/**
	 * Each read helper looks up one fixed Bundle key; a missing key yields the Bundle default
	 * (null for strings and arrays, false, 0 or 0.0).
	 */
	private String readString(Message message)
	{
		return message.getData().getString("com.rensalix.n5service.SIMPLE_STRING");
	}
	private boolean readBoolean(Message message)
	{
		return message.getData().getBoolean("com.rensalix.n5service.SIMPLE_BOOL");
	}
	private int readInt(Message message)
	{
		return message.getData().getInt("com.rensalix.n5service.SIMPLE_INT");
	}
	private Double readDouble(Message message)
	{
		return message.getData().getDouble("com.rensalix.n5service.SIMPLE_DOUBLE");
	}
	private String[] readStringArray(Message message)
	{
		return message.getData().getStringArray("com.rensalix.n5service.ARRAY_STRING");
	}
	private PowerTransferSettingValues readPowerTransferSettings(Message message)
	{
		String json = message.getData().getString("com.rensalix.n5service.POWER_TRANSFER"); 
		// The service sends these settings as a JSON string; Gson returns null for a null string,
		// so a reply without the key stores null.
		return  new Gson().fromJson(json, PowerTransferSettingValues.class);

	}
	private void applyPrintStatus(Message message)
	{
		Bundle data = message.getData();
		ReaderState.setPrinterDone(data.getBoolean("com.rensalix.n5service.PRT_STATUS_DONE"));
		ReaderState.setPrinterCover(data.getBoolean("com.rensalix.n5service.PRT_STATUS_COVER"));
		ReaderState.setPrinterPlaten(data.getBoolean("com.rensalix.n5service.PRT_STATUS_PLATEN"));
		ReaderState.setPrinterPaperOut(data.getBoolean("com.rensalix.n5service.PRT_STATUS_PAPEROUT"));
		ReaderState.setPrinterOverTemp(data.getBoolean("com.rensalix.n5service.PRT_STATUS_OVER_TEMP"));
		ReaderState.setPrinterHwFault(data.getBoolean("com.rensalix.n5service.PRT_STATUS_HW_FAULT"));
	}
	
	/**
	 * Returns true at the first of the six printer flags that differs from ReaderState; it must
	 * run before applyPrintStatus, which overwrites those stored values.
	 */
	private Boolean isPrintStatusChanged(Message message)
	{
		Bundle data = message.getData();
		if (ReaderState.isPrinterDone() != data.getBoolean("com.rensalix.n5service.PRT_STATUS_DONE")) { return true; }
		if (ReaderState.isPrinterCover() != data.getBoolean("com.rensalix.n5service.PRT_STATUS_COVER")) { return true; }
		if (ReaderState.isPrinterPlaten() != data.getBoolean("com.rensalix.n5service.PRT_STATUS_PLATEN")) { return true; }
		if (ReaderState.isPrinterPaperOut() != data.getBoolean("com.rensalix.n5service.PRT_STATUS_PAPEROUT")) { return true; }
		if (ReaderState.isPrinterOverTemp() != data.getBoolean("com.rensalix.n5service.PRT_STATUS_OVER_TEMP")) { return true; }
		if (ReaderState.isPrinterHwFault() != data.getBoolean("com.rensalix.n5service.PRT_STATUS_HW_FAULT")) { return true; }
		return false;
	}
	@Override
	public void handleMessage(Message message) {
		super.handleMessage(message);
		
		// Commands without a case here fall to default and are only logged.
		N5Command command = N5Command.getByValue(message.what);
		switch (command) {
		case SERVICE_ID:
			ReaderState.setReaderName(readString(message));
			break;
		case PLATFORM_AVAILABLE:
			// The old readiness is captured before setReady so that a change can be seen; a
			// false-to-true reply requests fresh printer status and broadcasts the new state,
			// while a repeated true does neither.
			Boolean was = ReaderState.isReady();
			Boolean is = readBoolean(message);
			ReaderState.setReady(is);
			if (is!= was)
			{
				N5Globals.getServiceClient().requestPrintStatus();
				N5Globals.getClient().getReadyNotifier().sendReadyState(N5Globals.getContext(), is);
			}
			break;	
		case MICROCONTROLLER_IDS:
			ReaderState.setVersions(readStringArray(message));
			break;
		case DOCKED_STATUS:
			ReaderState.setConnected(readBoolean(message));
			break;
		case KEYMAP_ID:
			ReaderState.setSerialNumber(readString(message));
			break;
		case PRINT_GET_TEMP:
			ReaderState.setVoltage(readDouble(message));
			break;
		case PRINT_GET_STATUS:
			// Flags are written and the status notifier fired only when at least one flag changed,
			// so repeated identical status replies cause no notification.
			if (isPrintStatusChanged(message))
			{
				applyPrintStatus(message);
				N5Globals.getClient().getPrinterStatusNotifier().sendStatusChanged(N5Globals.getContext());
			}
			break;
		case HOT_SWAP_FULL_PERCENT:
			ReaderState.setHotSwapPercent(readInt(message));
			break;
		case POWER_TRANSFER_SETTINGS:
			ReaderState.setPowerTransfer(readPowerTransferSettings(message));
			break;
		default:
			Logger2.log(this, "unknown message response");
			break;

		}
		// Runs after the switch for every reply, so the worker sees state that is already updated.
		N5Globals.getWorker().onMessage(message);
	}
}

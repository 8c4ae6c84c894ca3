/*
 * Builds command messages for the remote N5 service and sends them through the Messenger handed
 * over by connect. Each command method takes a pooled Message for one N5Command and puts its
 * arguments into the message Bundle under fixed keys, as raw values, byte arrays or JSON strings.
 * It then passes the message to send. send attaches the shared N5ReplyHandler as replyTo so
 * answers come back to it, and drops every message while no Messenger is set. connect must
 * therefore run before any request takes effect, and after disconnect all sends become no-ops.
 */
package com.rensalix.n5library.client;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.rensalix.command.N5Command;
import com.rensalix.n5library.note5.AudioSettingValues;
import com.rensalix.n5library.note5.BatteryHeaterSettingValues;
import com.rensalix.n5library.note5.LightLevelSettingValues;
import com.rensalix.n5library.note5.PowerTransferSettingValues;
import com.rensalix.util.Logger2;

public class N5ServiceClient {
	private Object lock = new Object();
	/**
	 * Nanosecond timestamp of the last attempted send, set at construction and after each send
	 * that had a Messenger, even one that failed.
	 */
	private long lastSendTime;
	private Messenger	messenger;
	private N5ReplyHandler	replyHandler;
	
	public N5ServiceClient()
	{
		lastSendTime = System.nanoTime();
	}
	public Message obtainMessage(N5Command command) {
		// Message.obtain reuses a pooled Message and sets what to the command's numeric value; the
		// reply handler maps the same value back with N5Command.getByValue.
		Message newMessage = Message.obtain(null, command.getValue());
		return newMessage;
	}
	/**
	 * Each attach helper replaces the message's whole Bundle with a new one holding a single
	 * value, so it must be called before any getData().put on the same message.
	 */
	private Message attachByte(Message message, byte value)
	{
		Bundle data = new Bundle();
		data.putByte("com.rensalix.n5service.SIMPLE_BYTE", value);
		message.setData(data);
		return message;
	}

	private Message attachShort(Message message, short value)
	{
		Bundle data = new Bundle();
		data.putShort("com.rensalix.n5service.SIMPLE_SHORT", value);
		message.setData(data);
		return message;
	}
	private Message attachByteArray(Message message, byte[] value)
	{
		Bundle data = new Bundle();
		data.putByteArray("com.rensalix.n5service.ARRAY_BYTE", value);
		message.setData(data);
		return message;
	}

	public void disconnect() {
		// Clearing the Messenger makes send return early, so commands issued after this are
		// silently dropped; replyHandler is left in place.
		messenger = null;
	}

	public void setPrintContrast(byte value)
	{
		Message message = obtainMessage(N5Command.PRINT_OP_CONTRAST);
		message = attachByte(message, value);
		send(message);
	}
	public void startPowerTransfer(int seconds)
	{
		Message message = obtainMessage(N5Command.START_POWER_TRANSFER);
		// The cast keeps only the low 8 bits as a signed byte, so 100 stays 100 while 200 is sent
		// as -56.
		message = attachByte(message, (byte)seconds);
		send(message);
	}
	public void writeSetting(int setId, int component, int value)
	{
		Message message = obtainMessage(N5Command.SETTING_WRITE);
		// Message.getData lazily creates an empty Bundle, so the three values land in one Bundle
		// without setData; the casts keep the low 8 and 16 bits of setId and component.
		message.getData().putByte("com.rensalix.n5service.SIMPLE_BYTE", (byte)setId);
		message.getData().putShort("com.rensalix.n5service.SIMPLE_SHORT", (short)component);
		message.getData().putInt("com.rensalix.n5service.SIMPLE_INT", value);
		send(message);
	}



	
	public void setLedColor(int led, short color)
	{
		Message message = obtainMessage(N5Command.LED_SETCOLOR);
		message.getData().putByte("com.rensalix.n5service.SIMPLE_BYTE", (byte)led);
		message.getData().putShort("com.rensalix.n5service.SIMPLE_SHORT", color);
		send(message);
	}
	public void send(Message message)
	{
		// With no Messenger the message is neither sent nor recycled, and lastSendTime keeps its
		// old value.
		if (messenger == null) { return; }

		// Every outgoing message carries the reply handler, so the service's answer is delivered
		// to N5ReplyHandler.handleMessage.
		message.replyTo = new Messenger(replyHandler); 
		
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			// A failed send is only logged; the caller gets no signal.
			Logger2.log(messenger, "unable to send message");

		}
		lastSendTime = System.nanoTime();
		
	}
	
	
	// #########################################################################
	// Connection
	// #########################################################################	

	public void connect(Messenger messenger, N5ReplyHandler replyHandler) {
		this.messenger = messenger;
		this.replyHandler = replyHandler;
		
		// Sent as soon as the Messenger is stored, because send drops anything issued earlier.
		Message message = obtainMessage(N5Command.SEND_CONNECTION_INFO);
		send(message);
	}

	public void sendAudioSettings(AudioSettingValues audioSettingValues ) {
		Message message = obtainMessage(N5Command.WRITE_AUDIO_SETTINGS);
		Bundle data = new Bundle();
		// The audio settings are serialized by their own toJSON and logged before sending; the
		// other settings methods use Gson directly.
		String audio = audioSettingValues.toJSON();
		Logger2.log(this, String.format("setAudioSettingValues: %s", 
				audio));
		data.putString("com.rensalix.n5service.AUDIO_SETTINGS", audio);
		message.setData(data);
		send(message);
	}

	public void sendBatteryHeaterSettings(BatteryHeaterSettingValues values) {
		Message message = obtainMessage(N5Command.WRITE_BATTERY_HEATER_SETTINGS);
		Bundle data = new Bundle();
		// Settings objects travel as Gson JSON strings under one key per setting type; the reply
		// side parses power-transfer settings the same way.
		data.putString("com.rensalix.n5service.BATTERY_HEATER_LEVEL",new Gson().toJson(values) );
		message.setData(data);
		send(message);
		
	}

	public void sendKeyLightLevels(LightLevelSettingValues lightLevelSettingValues2) {
		Message message = obtainMessage(N5Command.WRITE_KEY_LIGHT_LEVEL_SETTINGS);
		Bundle data = new Bundle();
		data.putString("com.rensalix.n5service.LIGHT_LEVEL", new Gson().toJson(lightLevelSettingValues2));
		message.setData(data);
		send(message);
		
	}

	public void sendPowerTransferSettings(PowerTransferSettingValues settingValues) {
		Message message = obtainMessage(N5Command.WRITE_POWER_TRANSFER_SETTINGS);
		Bundle data = new Bundle();
		data.putString("com.rensalix.n5service.POWER_TRANSFER", new Gson().toJson(settingValues));
		message.setData(data);
		send(message);
	}

	public void sendPassword(String password) {
		Message message = obtainMessage(N5Command.PREFERENCE_PASSWORD_SET);
		message.getData().putString("com.rensalix.n5service.SIMPLE_STRING", password);
		send(message);
		
	}

	public void sendToBarcodeReader(String text, int count) {
		Message message = obtainMessage(N5Command.SEND_TO_BARCODE_READER);

		message.getData().putString("com.rensalix.n5service.SIMPLE_STRING", text);
		message.getData().putInt("com.rensalix.n5service.SIMPLE_INT", count);
		send(message);
		
	}


	// #########################################################################
	// Settings 
	// #########################################################################	

	public void setPrintSeek(short value) {
		Message message = obtainMessage(N5Command.PRINT_OP_SEEK);
		message = attachShort(message, value);
		send(message);
		
	}

	public void setBarcodeScan(boolean value) {
		Message message = obtainMessage(N5Command.BARCODE_SCAN);
		message.getData().putBoolean("com.rensalix.n5service.SIMPLE_BOOL", value);
		send(message);
		
	}

	// #########################################################################
	// Send data
	// #########################################################################	
	
	public void printData(byte[] bb)
	{
		Message message = obtainMessage(N5Command.PRINT_DATA);
		message = attachByteArray(message, bb);
		send(message);
		
	}
	
	public void printGraphic(byte[] bb, int rows, int cols)
	{
		// The byte array is attached first because attachByteArray replaces the Bundle; putting
		// rows and cols afterwards keeps all three values in one Bundle.
		Message message = obtainMessage(N5Command.PRINT_GRAPHIC);
		message = attachByteArray(message, bb);
		message.getData().putInt("com.rensalix.n5service.PRT_GRAPHIC_ROWS", rows);
		message.getData().putInt("com.rensalix.n5service.PRT_GRAPHIC_COLS", cols);
		send(message);
		
	}
	// #########################################################################
	// Data requests
	// #########################################################################	
	public void requestPlatformAvailable()
	{
		// The reply is handled under PLATFORM_AVAILABLE in N5ReplyHandler, which updates
		// readiness.
		Message message = obtainMessage(N5Command.PLATFORM_AVAILABLE);
		send(message);
	}



	/**
	 * Uses the same LIGHT_LEVEL key as sendKeyLightLevels; only the command tells the service
	 * which lights the levels are for.
	 */
	public void sendLedLightLevels(LightLevelSettingValues lightLevelSettingValues2) {
		Message message = obtainMessage(N5Command.WRITE_LED_LIGHT_LEVEL_SETTINGS);
		Bundle data = new Bundle();
		data.putString("com.rensalix.n5service.LIGHT_LEVEL", new Gson().toJson(lightLevelSettingValues2));
		message.setData(data);
		send(message);
	}

	public void setPasswordSecurity(boolean enabled) {
		Message message = obtainMessage(N5Command.PREFERENCE_SECURITY_SET);
		message.getData().putBoolean("com.rensalix.n5service.SIMPLE_BOOL", enabled);
		send(message);
		
	}

	public void printBarcode(byte[] bb) {
		Message message = obtainMessage(N5Command.PRINT_BARCODE);
		message = attachByteArray(message, bb);
		send(message);
	}

	public void cancelPrint() {
		Message message = obtainMessage(N5Command.PRINT_OP_CANCEL);
		send(message);
	}

	public void setBarcodeFloatingButton(boolean enabled) {
		Message message = obtainMessage(N5Command.BARCODE_FLOATING_BUTTON);
		message.getData().putBoolean("com.rensalix.n5service.SIMPLE_BOOL", enabled);
		send(message);
		
	}

	public void resetPrint() {
		Message message = obtainMessage(N5Command.PRINT_OP_RESET);
		send(message);
		
	}

	public void setMsrDataEnable(boolean value) {
		Message message = obtainMessage(N5Command.MSR_DATA_ENABLE);
		message.getData().putBoolean("com.rensalix.n5service.SIMPLE_BOOL", value);
		send(message);
		
	}

	public void updatePrintStatus() {
		Message message = obtainMessage(N5Command.PRINT_OP_UPDATE_STATUS);
		send(message);
		
	}

	public void requestPrintStatus() {
		// The reply is compared flag by flag in N5ReplyHandler, which notifies only on a change.
		Message message = obtainMessage(N5Command.PRINT_GET_STATUS);
		send(message);
		
	}

	public void resetPrintElapsed() {
		Message message = obtainMessage(N5Command.PRINT_OP_RESET_ELAPSED);

		send(message);

	}
	public void endPrintJob()
	{
		Message message = obtainMessage(N5Command.PRINT_OP_EOJ);
		send(message);
	}

	public void requestHotSwapPercent() {
		Message message = obtainMessage(N5Command.HOT_SWAP_FULL_PERCENT);
		send(message);
		
	}

	public void requestPowerTransferSettings() {
		Message message = obtainMessage(N5Command.POWER_TRANSFER_SETTINGS);
		send(message);
		
	}

	public void startFirmwareUpdate() {
		Message message = obtainMessage(N5Command.START_FIRMWARE_UPDATE);
		send(message);
	}

	public void sendSensorNotifications() {
		Message message = obtainMessage(N5Command.SEND_SENSOR_NOTIFICATIONS);
		message = attachByte(message, (byte)0x07);
		send(message);
		
	}

	public void startAudioRecording() {
		Message message = obtainMessage(N5Command.START_AUDIO_RECORDING);
		send(message);
		
	}

	public void stopAudioRecording() {
		Message message = obtainMessage(N5Command.STOP_AUDIO_RECORDING);
		send(message);
		
	}

}

/*
 * Binds to the N5 service package and, once the binding completes, wires the shared
 * N5ServiceClient and N5ReplyHandler to the service's Messenger. onServiceConnected creates the
 * settings, barcode, ready and printer-status helpers and issues the first readiness, hot-swap and
 * power-transfer requests. onServiceDisconnected and unbind tear that down and stop the notifiers.
 * bind must be called first, since it stores the Context the callbacks use.
 */
package com.rensalix.n5library.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rensalix.n5library.N5Globals;

public class N5ServiceConnection implements ServiceConnection {

	private final String bindAction = "com.rensalix.n5service.MsgService.MSG_BINDER";	
	private final String servicePackage = "com.rensalix.n5service";

	private Messenger	messenger;

	/**
	 * Static, so every N5ServiceConnection instance shares one client and one reply handler.
	 */
	private static final N5ServiceClient serviceClient = new N5ServiceClient(); 
	private static final N5ReplyHandler	replyHandler = new N5ReplyHandler();

	private static BarcodePresenceMonitor barcodePresenceMonitor;
	private static ReadyNotifier readyNotifier;
	private static PrinterStatusNotifier printerStatusNotifier;
	private static SettingsReceiverBinder settingsListener;
	Context context;

	PrinterStatusNotifier getPrinterStatusNotifier()
	{
		return printerStatusNotifier;
	}
	
	public void bind(Context context)
	{
		Intent bindIntent = new Intent(bindAction);

		//Must identify the binder and service implementor-- otherwise,
		//the caller won't be allowed in to access it
		bindIntent.setPackage(servicePackage);
		// With flags 0 the binding does not create the service; onServiceConnected fires only once
		// the service is running.
		context.bindService(bindIntent, this, 0);
		this.context = context;

	}

	ReadyNotifier getReadyNotifier()
	{
		return readyNotifier;
	}
	public void unbind(Context context)
	{
		context.unbindService(this);
		// When onServiceDisconnected has already cleared messenger, the notifiers are not stopped
		// a second time.
		if (messenger != null) {
			messenger = null;
			readyNotifier.stop();
			printerStatusNotifier.stop();
		}
	}

	public N5ServiceClient getServiceClient()
	{
		return serviceClient;
	}

	public boolean isBound()
	{
		return messenger != null;
	}



	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		settingsListener = new SettingsReceiverBinder(context);
		barcodePresenceMonitor = new BarcodePresenceMonitor(context);
		// This is the object I'll use to communicate with the remote service.
		messenger = new Messenger(service);
		
		// This gives the communicator class something to use to communicate.
		serviceClient.connect(messenger, replyHandler);

		readyNotifier = new ReadyNotifier(context);

		printerStatusNotifier = new PrinterStatusNotifier(context);

		// connect ran just above, so this request is not dropped by send; the reply updates
		// ReaderState through N5ReplyHandler.
		serviceClient.requestPlatformAvailable();
		N5Globals.getServiceClient().requestHotSwapPercent();
		N5Globals.getServiceClient().requestPowerTransferSettings();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// The service has crashed -- update the UI
		messenger = null;
		serviceClient.disconnect();
		readyNotifier.stop();
		printerStatusNotifier.stop();
		// Readiness is cleared here directly, and a local ACTION_N5_NOT_READY broadcast tells
		// listeners in this app.
		ReaderState.setReady(false);
		Intent intent = new Intent("com.rensalix.n5library.client.ACTION_N5_NOT_READY");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
	}


}

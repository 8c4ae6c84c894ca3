/*
 * Shows a dialog-style list of paired and nearby Bluetooth devices that pass a printer check, so
 * the user can pick one and return its address, name and pairing state to the caller. onCreate
 * applies the theme and window settings, then initComponents loads the stored default printer
 * address, lists bonded printers and starts discovery through scan. The broadcast receiver adds
 * each newly found printer to the shared list adapter, skipping duplicates and the default
 * printer. When a discovery round ends, it starts another if any device in that round was reported
 * without a name. onDestroy cancels discovery and unregisters the receiver.
 */
package com.veldavik.opsmobile.core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.printer.BluetoothDeviceHolder;

import java.util.Set;

public class SelectPrinterActivity extends Activity {
	// Debugging
    public static final String TAG = "SelectPrinterActivity";

    /**
     * The first constant is compared with the text form of a device's Bluetooth class; the second
     * is accepted only together with the device-class value in the third (see isPrinterType).
     */
    public static final String DEFAULT_PRINTER_TYPE_CHECK = "40680";		// printer major/minor type
    public static final String ZEBRA_PRINTER_TYPE_CHECK = "60680";			// printer major/minor type
    public static final String ZEBRA_DEVICE_CLASS_CHECK = "1664";			// printer device class
    
    private TextView titleSelectDevices;
    private ListView deviceList;
	private ArrayAdapter<BluetoothDeviceHolder> deviceListAdapter;
	private BluetoothAdapter localAdapter;
	
	/**
	 * Starts empty rather than null so the equals calls in checkDeviceExists and getPairedDevices
	 * work when no default printer is stored.
	 */
	private String defaultPrinterAddress ="";
	
	private boolean rediscover = false; //set when the bluetooth adapter returns a null name, so discovery runs again
	
    // Intent request codes
    public static final int PAIR_DEVICE = 0;
    public static final int PAIRED_DEVICES = 1; 

	// The BroadcastReceiver that listens for discovered devices and
    // hides the progress indicator when discovery is finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			// For a found device, a null name aborts and flags a new discovery round. An address
			// that is already listed or equals the default printer is ignored. Otherwise the
			// device is added only if deviceIsPrinter accepts it, and it is marked paired when it
			// is already bonded.
			if(BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(
										BluetoothDevice.EXTRA_DEVICE);
				String printerAddress = device.getAddress();

				if (device.getName() == null) {
					PLog.i("Bluetooth device name is coming as null. Address is: " + printerAddress);
					rediscover = true;
					return;
				}
				if (!checkDeviceExists(printerAddress)) {
    				if (deviceIsPrinter(device)) {
        				if (device.getBondState() == BluetoothDevice.BOND_BONDED)
        					deviceListAdapter.add(new BluetoothDeviceHolder(device,true));
        				else
        					deviceListAdapter.add(new BluetoothDeviceHolder(device,false));
    				}
				}
			// When discovery is finished, hide the progress indicator
			} else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				PLog.i(TAG, "Bluetooth Discovery finished");
				setProgressBarIndeterminateVisibility(false);
				
				// Discovery restarts only after a round in which a nameless device was seen;
				// discoverDevices clears the flag, so a round with no nameless devices ends the
				// cycle.
				if (rediscover)
					discoverDevices();
			}
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	 // These flags let touches outside the dialog window reach windows behind it, while still
    	 // delivering an ACTION_OUTSIDE event to onTouchEvent.
    	 this.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL,
                 LayoutParams.FLAG_NOT_TOUCH_MODAL);
    	 getWindow().setFlags(LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
                 LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

    	// The theme is set before super.onCreate so it takes effect. A value of -2 selects the
    	// dark dialog theme, -1 the light one, and any other value keeps the theme declared for
    	// the activity.
    	int theme = ApplicationSettings.getTheme(this);
		 switch (theme) {
			case -2: setTheme(R.style.Theme_Ticketing_Dialog_Dark);
				 break;
			case -1: setTheme(R.style.Theme_Ticketing_Dialog_Light);
				 break;
		 }
    	
        super.onCreate(savedInstanceState);

        // Setup the window

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle(getString(R.string.activity_select_printer_title));

        // The progress feature requested above has to come before setContentView, so the layout is
        // set only after it.
        setContentView(R.layout.activity_select_printer);
        
        titleSelectDevices = (TextView) findViewById(R.id.title_select_devices);
        
        initComponents();
    }
    
	@Override
	public void onStart() {
		super.onStart();
	}

    @Override
    public void onStop() {
        super.onStop();
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With the window flags set in onCreate, taps outside the dialog arrive here as
		// ACTION_OUTSIDE and are reported as unhandled without calling the superclass.
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			return false;
		}
		return super.onTouchEvent(event);
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Make sure we're not doing discovery anymore
		try {
	        // localAdapter is null when the device has no Bluetooth, and in that case the receiver
	        // was never registered; the empty catch absorbs the resulting exception.
	        localAdapter.cancelDiscovery();
	        unregisterReceiver(mReceiver); 
		} catch (Exception e) {
		}
    }
    
    private void initComponents() {
    	// The stored default printer string holds the address after the first "#", so "Name#ADDR"
    	// yields "ADDR". That address is then excluded from both the paired and the discovered
    	// lists.
    	String printerString = ApplicationSettings.getDefaultPrinter(this);
		if (printerString != null){
			PLog.i(TAG, "Select Printer - printerString: " + printerString);
			defaultPrinterAddress = printerString.split("#")[1];
		} else {
			PLog.i(TAG, "Select Printer - printerString is null");
		}

		
        localAdapter = BluetoothAdapter.getDefaultAdapter();
        deviceListAdapter = new ArrayAdapter<BluetoothDeviceHolder>(SelectPrinterActivity.this, R.layout.printer_list_row);
        deviceList =  (ListView) findViewById(R.id.deviceList);
        deviceList.setAdapter(deviceListAdapter);

		// Without a Bluetooth adapter, no click handler is attached and no discovery runs; only
		// the not-found message is shown.
		if (localAdapter != null) {
			deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					localAdapter.cancelDiscovery();
					BluetoothDeviceHolder holder = deviceListAdapter.getItem(pos);

					// The caller receives the chosen device under the keys printerAddress,
					// printerName and isPaired. isPaired is true for devices taken from the bonded
					// set or already bonded when found.
					Bundle bundle = new Bundle();
					bundle.putString("printerAddress", holder.getAddress());
					bundle.putString("printerName", holder.getDeviceName());
					bundle.putBoolean("isPaired", holder.isPaired);
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);

					intent.putExtras(bundle);
					finish();
				}
			});

			// Bonded printers are listed first; discovery then adds further printers, and
			// checkDeviceExists keeps the bonded ones from being added twice.
			getPairedDevices();
			scan();
		} else {
			titleSelectDevices.setText(R.string.bluetooth_device_not_found);
			Toast.makeText(getApplicationContext(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Accepts a device when its Bluetooth class matches the printer constants or, failing that,
     * when its name starts with "FP-". A null device or a missing class is rejected outright. The
     * length check guards the three-character substring, so "FP" is rejected while "FP-12" is
     * accepted.
     */
    private boolean deviceIsPrinter(BluetoothDevice device) {
    	if (device == null)
    		return false;
    	
    	BluetoothClass bClass = device.getBluetoothClass();
    	if (bClass == null)
    		return false;
    			
    	boolean isType = isPrinterType(bClass);
    	boolean isFP = false;
    	if (!isType) {
        	if (device.getName() != null && device.getName().length() > 2) {
        		isFP = (device.getName().substring(0,3).equals("FP-") ? true : false );
        	}
    	}
    	
    	if (isType || isFP)
    		return true;
    	
    	return false;
    }
    
    /**
     * The class's string form is compared with the first constant. A match with the second
     * constant also needs the numeric device class, as decimal text, to equal the third. Any
     * exception is logged and treated as not a printer.
     */
    private boolean isPrinterType(BluetoothClass bClass) {
    	boolean isType = false;

    	try {
			String bClassString = bClass.toString();
			String majorMinor = Integer.toString(bClass.getDeviceClass());
			
			if (bClassString.equals(DEFAULT_PRINTER_TYPE_CHECK)) {
				isType = true;
			} else if (bClassString.equals(ZEBRA_PRINTER_TYPE_CHECK)) {
				if (majorMinor.equals(ZEBRA_DEVICE_CLASS_CHECK))
					isType = true;
			}
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}
		return isType;
    }
    
    /**
     * Returns true when the address is already in the list or is the default printer's address, so
     * the default printer never appears. With an empty list only the default-address test applies;
     * an empty list with a matching default address still returns true.
     */
    private boolean checkDeviceExists(String macAddress) {
    	
    	int itemCount = deviceListAdapter.getCount();
    	PLog.i("checkDeviceExists() - address to compare: " + macAddress + " DefaultPrinterAddress: " + defaultPrinterAddress);
    	if (itemCount > 0 ) {
        	for (int i=0;i < itemCount;i++){
				if (deviceListAdapter.getItem(i).getAddress().equals(macAddress) ||
					defaultPrinterAddress.equals(macAddress)) {
					return true;
				}
        	}
    	} else {
    		if (defaultPrinterAddress.equals(macAddress))
				return true;
    	}
    	return false;
    }
    
    /**
     * Register to receive broadcasts when a bluetooth device is discovered
     */
    private void scan() {
       // Register for broadcasts when a device is discovered	
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered under two filters, one for found devices and one for
        // discovery finishing. Both are in place before discoverDevices starts, so no early
        // broadcast is missed.
        registerReceiver(mReceiver, filter);
		
        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        discoverDevices();
    }

    /**
     * Starts Bluetooth discovery and shows the progress indicator
     */
    private void discoverDevices() {
    	// Clearing the flag here means only nameless devices seen in the new round can trigger
    	// another restart.
    	rediscover = false;
    	PLog.i(TAG, "Discovering Bluetooth devices");
        // A running discovery is cancelled first so the new one starts from the beginning. The
        // progress indicator stays visible until the finished broadcast hides it.
        if (localAdapter.isDiscovering()) {
            localAdapter.cancelDiscovery();
        }
        // Request discover from BluetoothAdapter
        localAdapter.startDiscovery();
        setProgressBarIndeterminateVisibility(true);
    }
	
	/**
	 * Bonded devices that pass the printer check are listed as paired, except the default printer.
	 * Unlike the receiver path, no duplicate check is made here; this runs first, on an empty
	 * list.
	 */
	private void getPairedDevices () {
		Set<BluetoothDevice> devices = localAdapter.getBondedDevices();
		
		for (BluetoothDevice device : devices) {
			PLog.i(TAG, "default printer address: " + defaultPrinterAddress + " device address: " + device.getAddress());
    		if (deviceIsPrinter(device) && !defaultPrinterAddress.equals(device.getAddress()))
    			deviceListAdapter.add(new BluetoothDeviceHolder(device,true));
		}
	}
}

/*
 * Lets the user assign a printer type to a chosen device and returns that type to the caller.
 * onCreate reads the device address and display name from the intent, finishes early when no
 * address came in, and stores a default "Generic" type. It then either picks a type at once for
 * addresses containing a fixed prefix or shows a list of five printer descriptions.
 * setPrinterTypeFromDescription maps the chosen description to its short type string, saves it in
 * the application settings and finishes with the address and type as the result.
 */
package com.veldavik.opsmobile.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.opsmobile.core.utils.ApplicationSettings;

public class SelectPrinterTypeActivity extends Activity {
    /**
     * These description strings are what the list shows; setPrinterTypeFromDescription maps each
     * one to the shorter type string below, which is what gets stored and returned.
     */
    public static String ZEBRA_PRINTER_DESCRIPTION = "Zebra";
    public static String DATAMAX_OC3_PRINTER_DESCRIPTION = "Datamax OC3 with images";
    public static String DATAMAX_RL3_PRINTER_DESCRIPTION = "Datamax RL3 with images";
    public static String DATAMAX_PRINTER_DESCRIPTION = "Datamax DocEZ (OC3,RL3, etc.) text only";
    public static String PRINTEK_PRINTER_DESCRIPTION = "Printek";

    private static final String ZEBRA_PRINTER_TYPE = "Zebra";
    private static final String DATAMAX_OC3_PRINTER_TYPE = "Datamax OC3";
    private static final String DATAMAX_RL3_PRINTER_TYPE = "Datamax RL3";
    private static final String DATAMAX_PRINTER_TYPE = "Datamax";
    private static final String PRINTEK_PRINTER_TYPE = "Printek";
    private static final String UNKNOWN_PRINTER_TYPE = "Generic";


    // RL3 device is not available now
    private static final boolean rl3_enabled = false;

    /**
     * Order matters: list positions from the click handler index directly into this array,
     * matching the adapter built from it.
     */
    private static final String[] allPrinterTypes ={
            ZEBRA_PRINTER_DESCRIPTION,
            DATAMAX_OC3_PRINTER_DESCRIPTION,
            DATAMAX_RL3_PRINTER_DESCRIPTION,
            DATAMAX_PRINTER_DESCRIPTION,
            PRINTEK_PRINTER_DESCRIPTION
    };

    /**
     * Holds the three entries used for addresses with the fixed prefix; only the first entry is
     * used when the activity picks a type automatically.
     */
    private static final String[] datamaxPrinterTypes = {
            DATAMAX_OC3_PRINTER_DESCRIPTION, DATAMAX_RL3_PRINTER_DESCRIPTION,
            DATAMAX_PRINTER_DESCRIPTION};

    private String address;
    private String deviceName;
    private ListView printertypeListView;
    private ArrayAdapter<String> printertypeAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL,
                LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        // The caller passes the device under "address" and "deviceName". The name may carry a
        // suffix after "#", so "Printer#X" becomes "Printer". A null name throws inside the try
        // and stays null.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            address = extras.getString("address");
            deviceName = extras.getString("deviceName");

            try {

                String[] tmp = deviceName.split("#");
                deviceName = tmp[0];

            } catch (Exception e) {
            }

        } else {
            finish();
        }

		 // The light dialog theme is applied unconditionally, before super.onCreate.
		 setTheme(R.style.Theme_Ticketing_Dialog_Light);
        super.onCreate(savedInstanceState);
        // A missing extras bundle also leaves address null, so this check returns before any
        // layout work.
        if (address == null) {
            finish();
            return;
        }

        // Setup the window

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle(getString(R.string.activity_select_printer_type_title));

        setContentView(R.layout.activity_select_printer_type);

        // initUI has to run before initComponents, which uses the list view it looks up. The
        // generic type is saved between the two, so leaving without a choice keeps that value in
        // settings rather than an earlier type.
        initUI();
        //set default setting for printer type
        ApplicationSettings.setSelectedPrinterType(this,UNKNOWN_PRINTER_TYPE);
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
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    private void initUI() {
        TextView description = (TextView) findViewById(R.id.description);
        description.setText(getString(R.string.printer_setup_instructions)
                + " " + deviceName);
        printertypeListView = (ListView) findViewById(R.id.printertypes_list);
    }

    private void initComponents() {
        // For addresses containing this prefix, no choice is offered: the first entry of the
        // three-entry list is applied immediately and the activity finishes. The adapter is built
        // only in the other branch.
        if (address.contains("00:17:AC")) {
            setPrinterTypeFromDescription(datamaxPrinterTypes[0]);
        } else {
            printertypeAdapter = new ArrayAdapter<String>(
                    SelectPrinterTypeActivity.this, R.layout.printer_list_row,
                    allPrinterTypes);
        }
        printertypeListView.setAdapter(printertypeAdapter);
        printertypeListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int pos, long id) {
                        // The same prefix test as above decides which array the clicked position
                        // indexes.
                        if (address.contains("00:17:AC")) {
                            setPrinterTypeFromDescription(datamaxPrinterTypes[pos]);
                        } else {
                            setPrinterTypeFromDescription(allPrinterTypes[pos]);

                        }
                    }
                });
    }


    /**
     * Each known description is replaced by its type, and any other string passes through
     * unchanged. The type is saved in settings and returned under "printerDescription", together
     * with "address".
     */
    private void setPrinterTypeFromDescription(String cleanDescription){
       String correctType = cleanDescription;

        if(cleanDescription.equals(PRINTEK_PRINTER_DESCRIPTION)){
            correctType = PRINTEK_PRINTER_TYPE;
        }
        else if(cleanDescription.equals(ZEBRA_PRINTER_DESCRIPTION)){
            correctType = ZEBRA_PRINTER_TYPE;
        }
        else if(cleanDescription.equals(DATAMAX_PRINTER_DESCRIPTION)){
            correctType = DATAMAX_PRINTER_TYPE;
        }
        else if(cleanDescription.equals(DATAMAX_RL3_PRINTER_DESCRIPTION)){
            correctType = DATAMAX_RL3_PRINTER_TYPE;
        }
        else if(cleanDescription.equals(DATAMAX_OC3_PRINTER_DESCRIPTION)){
            correctType = DATAMAX_OC3_PRINTER_TYPE;
        }
        ApplicationSettings.setSelectedPrinterType(this, correctType);

        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("printerDescription",correctType);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();

    }


}

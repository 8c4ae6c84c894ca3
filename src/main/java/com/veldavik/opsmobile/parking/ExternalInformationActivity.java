/*
 * Lists JSON records loaded from the stored application settings and, when a row is tapped, fills
 * a reusable dialog with one key/value row per entry of that record's "data" object. onCreate sets
 * the layout and calls initComponents. That method builds the dialog once, applies optional titles
 * from an operator setting, parses the stored JSON array into items and binds it to the list
 * adapter. The click listener stores the tapped record in currentItem before calling setupDialog,
 * which reads that field.
 */
package com.veldavik.opsmobile.parking;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.opsmobile.core.adapters.ExternalInformationListAdapter;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalInformationActivity extends BaseParkingActivity {

	public static final String TAG = "ExternalInformationActivity";

	private ListView listView;
	private ArrayList<JSONObject> items;
	private ExternalInformationListAdapter listAdapter;

	private LinearLayout dialogLayout;
	private LayoutInflater inflater;
	private Dialog dialog;

	/**
	 * Only the list click listener sets this, so it stays null until a row is tapped.
	 */
	private JSONObject currentItem = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_external_information);
		setTitle(getString(R.string.external_information_title));

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ViewUtils.setupUI(findViewById(R.id.parent), this);

		initComponents();
	}

	private void initComponents() {

		getSlidingMenu().setSlidingEnabled(false);

		listView = (ListView) findViewById(R.id.list);

		inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Created once and reused for every tapped row; setupDialog clears and refills its layout
		// each time.
		dialog = new Dialog(this, android.R.style.Theme_Dialog);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_external_information);
		dialogLayout = (LinearLayout) dialog.findViewById(R.id.layout);

		String dialog_title = getString(R.string.external_information_dialog_title);
		String list_title = getString(R.string.external_information_title);
		JSONObject settings = OperatorSetting.getJSONOObjectperatorSetting(this, "external_violation_information");
		// Both titles are read in one try. If "dialog_title" fails, neither title changes. If only
		// "list_title" fails, the dialog gets the operator title while the list keeps the default.
		if (settings != null && settings.length() > 0) {
			try {
				dialog_title = settings.getString("dialog_title");
				list_title = settings.getString("list_title");
			} catch (JSONException e) {
				PLog.logException(TAG, e);
			}
		}
		((TextView) dialog.findViewById(R.id.title)).setText(dialog_title);
		setTitle(list_title);

		items = new ArrayList<JSONObject>();

		// A parse failure or a non-object element is logged and ends the loop, keeping the
		// elements added before it. An unparsable stored string leaves the list empty.
		try {
			String externalInformation = ApplicationSettings.getExternalInformation(this);
			JSONArray jsonArray = new JSONArray(externalInformation);
			for (int i = 0; i < jsonArray.length(); i++) {
				items.add((JSONObject) jsonArray.get(i));
			}
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}

		listView.setClickable(true);
		listView.setOnItemClickListener(listClickListener);

		listAdapter = new ExternalInformationListAdapter(this, R.layout.external_information_list_row, items);

		listView.setAdapter(listAdapter);
	}

	private void setupDialog() {
		// Removes the rows of the previously shown item so entries don't accumulate across taps.
		dialogLayout.removeAllViews();
		try {
			// If the record has no "data" object, the exception is logged and the dialog still
			// opens, with no rows.
			JSONObject data = currentItem.getJSONObject("data");

			// Row order follows the JSONObject key iteration, which need not match the order in
			// the stored text.
			Iterator<String> iterator = data.keys();

			while (iterator.hasNext()) {
				String key = iterator.next();
				Object value = data.get(key);

				View view = inflater.inflate(R.layout.external_information_item, null);

				TextView keyTextView = (TextView) view.findViewById(R.id.key);
				TextView valueTextView = (TextView) view.findViewById(R.id.value);

				keyTextView.setText(key + " :");
				valueTextView.setText(value.toString());
				ViewUtils.setAndAdjustTextViewForMultiline(valueTextView, value.toString());

				dialogLayout.addView(view);
			}
		} catch (Exception e) {
			PLog.logException(TAG, e);
		}

		dialog.show();
	}

	AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The position indexes items directly because the adapter was built over this same
			// list.
			JSONObject object = items.get(position);
			currentItem = object;
			setupDialog();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Home closes the activity, and the event is still passed on to the superclass.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both server callbacks do nothing, so no responses or errors are handled in this activity.
	 */
	@Override
	public void handleError(Throwable throwable, String errorMessage) {}

	@Override
	public void handleResponse(org.json.JSONObject jsonObject, ServerCalls.CallType callType) {}
}

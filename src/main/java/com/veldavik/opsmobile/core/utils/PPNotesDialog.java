/*
 * Modal dialog for typing a note that OK copies into a target view. Optionally, it offers a
 * spinner of void types whose selection is appended to the note. The constructor decides on void
 * types before building the layout, because initUI reads showVoidTypes. It also stores the check
 * box before building, because initComponents attaches the text watcher only when a check box is
 * present. The speak button stays hidden unless setSpeakOnClickListener is called.
 */
package com.veldavik.opsmobile.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.common.OperatorSetting;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPNotesDialog extends Dialog {

	public static final String LOG_TAG = PLog.makeLogTag(PPNotesDialog.class);
	private View target;
	private EditText notes;
	private TextView notesSpaceArea;
	private Button speakButton;
	private Button addButton;
	private CheckBox mCheckBox;
	private TextView dialogTitle;
	private Context mContext;
	private boolean showVoidTypes;
	/**
	 * JSON array of void-type objects, each read for its "name" string.
	 */
	private JSONArray voidTypes;
	private Spinner voidTypesSpinner;

	/**
	 * Creates a PPNotesDialog for entering a note.
	 * 
	 * @param context
	 * @param theme
	 * @param addVoidTypes
	 */
	public PPNotesDialog(Context context, int theme, boolean addVoidTypes) {
		this(context, theme, null, addVoidTypes);
	}

	/**
	 * Creates a PPNotesDialog for entering a note, updating the given
	 * check box when the note changes.
	 * 
	 * @param context
	 * @param theme
	 * @param checkBox
	 * @param addVoidTypes
	 */
	public PPNotesDialog(Context context, int theme, CheckBox checkBox, boolean addVoidTypes) {
		super(context, theme);

		// The void types must be resolved before init, which builds the UI from showVoidTypes.
		if (addVoidTypes) {
			setupVoidTypes(context);
		}
		
		this.mContext = context;

		if (checkBox != null) {
			mCheckBox = checkBox;
		}

		init(context);
	}
	
	private void setupVoidTypes(Context context) {
		// The spinner appears only when the caller asks for it, OperatorSetting.forceUseVoidTypes
		// returns true and the settings list is not empty.
		showVoidTypes = OperatorSetting.forceUseVoidTypes(context);
		if (showVoidTypes) {
			voidTypes = ApplicationSettings.getVoidTypes(context);
			if (voidTypes.length() == 0) {
				showVoidTypes = false;
			}
		}
	}

	private void init(Context context) {
		setCancelable(true);
		// Requested before setContentView, since window features cannot be changed once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Keeps the soft keyboard open whenever the dialog has focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		setContentView(R.layout.dialog_notes);
		
		initUI(context);
		initComponents();
	}

	private void initUI(Context context) {
		notes = (EditText) findViewById(R.id.notes_text_field);
		speakButton = (Button) findViewById(R.id.btnSpeak);
		addButton = (Button) findViewById(R.id.OKButton);
		dialogTitle = (TextView) findViewById(R.id.dialogTitle);
		notesSpaceArea = (TextView) findViewById(R.id.notesSpacerArea);
		
		if (showVoidTypes) {
			setupVoidTypeUI(context);
		}
	}
	
	private void setupVoidTypeUI(Context context) {
		voidTypesSpinner = (Spinner) findViewById(R.id.void_type_spinner);
		voidTypesSpinner.setVisibility(View.VISIBLE);
		
		try {
			List<String> list = new ArrayList<String>();
			
			// Fills the spinner in array order; if any entry fails to parse, the failure is logged
			// and no adapter is set.
			for (int i = 0; i < voidTypes.length(); i++) {
				JSONObject voidObject = voidTypes.getJSONObject(i);
				list.add(voidObject.getString("name"));
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, list);
			adapter.setDropDownViewResource(R.layout.spinner_row);
			voidTypesSpinner.setAdapter(adapter);
		} catch (Exception e) {
			PLog.e(LOG_TAG, e);
		}
	}

	private void initComponents() {
		// Hiding speak button.
		speakButton.setVisibility(View.GONE);
		notesSpaceArea.setVisibility(View.GONE);

		// Copy the note (and selected void type) to the target and close.
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (target != null) {
					String note = getNote();
					
					if (note == null) {
						return;
					}
					
					// The selected void type follows the note after a blank line, for example
					// "Broken meter\n\nDuplicate".
					if (showVoidTypes) {
						note += "\n\n" + voidTypesSpinner.getSelectedItem().toString();
					}
					
					if (target instanceof TextView) {
						((TextView) target).setText(note);
					} else if (target instanceof EditText) {
						((EditText) target).setText(note);
					}
				}

				// Runs even without a target, so OK always closes the dialog; the cast requires
				// the context to be an Activity.
				dismiss();
				ViewUtils.hideSoftKeyboard((Activity) mContext, notes);
			}
		});

		// Add listener to update checkbox
		if (mCheckBox != null) {
			notes.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Whitespace-only text counts as empty; INVISIBLE hides the box but keeps its
					// space in the layout.
					if (s.toString().trim().length() > 0) {
						mCheckBox.setVisibility(View.VISIBLE);
						mCheckBox.setChecked(true);
					} else {
						mCheckBox.setVisibility(View.INVISIBLE);
						mCheckBox.setChecked(false);
					}
				}
			});
		}

	}

	@Override
	public void setTitle(CharSequence title) {
		// Writes to the layout's own title view, since the window was created without a title bar.
		dialogTitle.setText((CharSequence) title);
	}

	public void setSpeakOnClickListener(View.OnClickListener listener) {
		// Show stt button.
		speakButton.setVisibility(View.VISIBLE);
		// Shows the spacer together with the button so the layout makes room for it.
		notesSpaceArea.setVisibility(View.VISIBLE);

		speakButton.setOnClickListener(listener);
	}

	public void setSelection(int i) {
		// Places the cursor at i with no selected range.
		notes.setSelection(i, i);
	}

	public void show() {
		super.show();
		// Focus is requested after showing, so the always-visible keyboard targets the notes
		// field.
		notes.requestFocus();
	};

	public Button getNoteButton() {
		return addButton;
	}

	public EditText getNoteArea() {
		return notes;
	}

	public String getNote() {
		return notes.getText().toString();
	}

	public void setNote(String note) {
		notes.setText(note);
		// Moves the cursor to the end of the new text.
		notes.setSelection(getNote().length(), getNote().length());
	}

	public void setTarget(View target) {
		// A null target makes OK only dismiss the dialog.
		this.target = target;
	}
}

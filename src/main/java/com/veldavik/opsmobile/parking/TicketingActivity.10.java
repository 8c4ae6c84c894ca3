/*
 * Handles the server replies behind a parking-ticket form and runs the form's three-page pager.
 * The reply handlers fill the form from vehicle lookups, show permit, outside-information,
 * parking-frequency and outstanding-ticket notices, and show the linked space address. They stay
 * silent on expected empty results. The prev and next buttons move through pages 0 to 2, tracked
 * in currentFormPosition. On a page whose user-defined fields include a text box, the soft
 * keyboard opens. checkDynamicAdjustment clears the stored adjustment before each request, and
 * writeTicketPostActions clears it again after a ticket is written. writeTicketPostActions also
 * keeps the violation type and zone that setDefaultViolationType reads for the next ticket.
 */
package com.veldavik.opsmobile.parking;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.veldavik.opsmobile.core.common.DynamicAdjustment;
import com.veldavik.opsmobile.core.common.LPRViolation;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.common.VehicleType;
import com.veldavik.opsmobile.core.common.ViolationType;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.RequestParams;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.UserDefLayout;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketingActivity extends BaseParkingActivity {
  private LinearLayout externalInformationMessageLayout;
  private TextView externalInformationMessageTextView;
  /**
   * Stays null until vehicleInfoResponse receives a valid permit with a non-empty message.
   */
  private String permitMessage = null;
  private LinearLayout permitMessageLayout;
  private TextView permitMessageTextView;
  private TextView parkerFrequencyTextView;
  private LinearLayout parkerFrequencyLayout;
  private View leftView;
  private View middleView;
  private View rightView;
  private ViewPager myPager;
  /**
   * Pager page index from 0 to 2, written only by currentItem and read by the prev and next button
   * handlers.
   */
  private int currentFormPosition = 0;
  private Spinner vehicleTypeSpinner;
  private Spinner violationTypeSpinner;
  private RadioButton violationRadio;
  private RadioButton warningRadio;
  private PPAutoCompleteTextView make;
  private PPAutoCompleteTextView model;
  private PPAutoCompleteTextView color;
  private PPAutoCompleteTextView violationTypeEditText;
  private ImageButton prevButton;
  private ImageButton nextButton;
  private boolean useScanMake;
  private boolean setMake = false;
  private boolean vehicleMakeEnabled;
  /**
   * Only index 2 is read here, with 1, 2 and 3 standing for the left, middle and right views, the
   * same mapping as getViewWithOrder.
   */
  private int[] issuanceOrder;
  /**
   * Non-zero while the ticket being written comes from an LPR violation; writeTicketPostActions
   * sets it back to 0 whether or not the database update succeeds.
   */
  private int lprViolationId;
  private boolean checkDynamicAdjustment;
  private String chalkingFirstMarked;
  private String chalkingMatchTimeLimit;
  private String chalkingMatchDate;
  private int chalkingMarkId;
  private int chalkingMatchDifference;
  private boolean allowVehicleType;
  private boolean allowModel;
  private boolean allowColor;
  private boolean autoCompleteViolationTypeFl = false;
  private DynamicAdjustment dynamicAdjustment;
  private String lastCorrectViolationType = "";
  /**
   * Starts true, and checkDynamicAdjustment sets it false, with the failed flag also false, as
   * soon as a new request is made.
   */
  private boolean adjustmentCallFinished = true;
  private boolean adjustmentCallFailed = false;
  /**
   * Searched by doesPageHaveTextView to find a text input to focus when a page opens.
   */
  private ArrayList<UserDefLayout> udLLList = new ArrayList<>();
  private boolean showPermitDialog = false;
  /**
   * When true, vehicleInfoResponse leaves the vehicle type, make, model and color alone but still
   * handles the permit data.
   */
  private boolean doNotOverrideScannedVehicleInfo = false;
  private boolean backToLprActivity = false;

  /**
   * Shows the summary and stores the info only on status 200 with a non-empty summary; an empty
   * summary leaves the layout as it was. Missing keys throw inside the try and are only logged.
   */
  public void externalInformationResponse(JSONObject response) {
    try {
      if(response.getInt("status") == 200) {
        JSONObject data = response.getJSONObject("data");
        String info = data.getString("info");
        String summary = data.getString("summary");
        if (!summary.isEmpty()) {
          externalInformationMessageTextView.setText(summary);
          externalInformationMessageLayout.setVisibility(View.VISIBLE);
          ApplicationSettings.setExternalInformation(TicketingActivity.this, info.toString());
        }
      } else {
        PLog.e("TicketingActivity", new RuntimeException("externalInformationResponse wasn't successful"));
      }
    } catch (Exception e) {
      PLog.logException("TicketingActivity", e);
    }
  }

  /**
   * Reads only the first element of the data array; a non-200 status or an empty array changes
   * nothing on screen.
   */
  public void vehicleInfoResponse(final JSONObject response) {
    try {

      if (response.getInt("status") == 200) {

        final JSONArray jsonArray = response.getJSONArray("data");
        if (jsonArray.length() > 0) {

          JSONObject jsonObj = jsonArray.getJSONObject(0);

          if(!doNotOverrideScannedVehicleInfo) {
            int vehicleType = jsonObj.optInt("vehicle_type");
            // Spinner position 0 is treated as car, as the log line says, so disallowed vehicle
            // types fall back to it.
            if (allowVehicleType) {
              PLog.d("TicketingActivity", "We allow the vehicle type set it correctly");
              vehicleTypeReset(vehicleType);
            } else {
              PLog.d("TicketingActivity", "We don't allow the vehicle type so change it to car");
              vehicleTypeSpinner.setSelection(0);
            }
            // Make, model and color are filled when vehicle types are allowed or the returned type
            // is car. Any other type, with types disallowed, clears the vehicle fields so values
            // from an earlier plate do not remain.
            if (allowVehicleType || vehicleType == VehicleType.VEHICLE_TYPE_CAR) {
              String tmpMake = jsonObj.getString("make");
              // The strings "null" and "Other" count as no value, so they never overwrite the
              // field; make also requires vehicleMakeEnabled.
              if (!tmpMake.equals("null") && !tmpMake.equals("Other") && vehicleMakeEnabled) {
                makeReset();
                // setMake becomes true even when useScanMake keeps the make text from being
                // replaced.
                setMake = true;
                if (!useScanMake) {
                  make.setText(tmpMake);
                  makeChanged(false);
                  // Moves the cursor to the end of the filled text, as is also done for model and
                  // color below.
                  make.setSelection(tmpMake.length());
                }
              }
              String tmpModel = jsonObj.getString("model");
              if (!tmpModel.equals("null") && !tmpModel.equals("Other") && allowModel) {
                model.setText(tmpModel);
                model.setSelection(tmpModel.length());
              }
              String tmpColor = jsonObj.getString("color");
              if (!tmpColor.equals("null") && !tmpColor.equals("Other") && allowColor) {
                color.setText(tmpColor);
                color.setSelection(tmpColor.length());
              }
            } else {

              PLog.i("TicketingActivity", "Clearing the fields in case the LPN was changed while in the Activity");
              resetVehicleInfo();
            }
          }

          //Parker Permit data passed along with the vehicle info
          JSONObject permitObj = null;
          // The permit object is optional; without it the permit layout keeps its current state.
          if (jsonObj.has("permit")) {
            permitObj = jsonObj.getJSONObject("permit");
          }
          // Needs both a "valid" key and a true value; a valid permit with an empty or missing
          // message shows nothing.
          if (null != permitObj && permitObj.has("valid") && permitObj.getBoolean("valid")) {
            String sPermitMessage = "";
            if (permitObj.has("message")) {
              sPermitMessage = permitObj.getString("message");
            }
            if (!sPermitMessage.isEmpty()) {
              permitMessage = sPermitMessage;
              permitMessageTextView.setText(sPermitMessage);
              permitMessageLayout.setVisibility(View.VISIBLE);

              //Alert as a AlertDialog.
              if (showPermitDialog) {
                ViewUtils.alert(TicketingActivity.this,
                    getString(R.string.ticketing_parker_has_permit), sPermitMessage);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      PLog.logException("TicketingActivity", e);
    }
  }

  /**
   * Status 200 lists the open tickets. A 404 whose reason is "No open violations" is the normal
   * empty case and is not logged, while every other status is logged as an error.
   */
  public void openOSTicketsResponse(JSONObject response) {
    try {
      if (response.getInt("status") == 200) {
        JSONArray tmpTickets = response.getJSONArray("data");
        displayOutstandingTickets(tmpTickets, "", getOutstandingTicketsText(tmpTickets, ""));
      } else if (response.getInt("status") != 404
          || !response.optString("reason").equals("No open violations")) {
        PLog.e("TicketingActivity", new IOException("openOSTicketsResponse Error - " + response.toString()));
      }
    } catch (Exception e) {
      PLog.logException("TicketingActivity", e);
    }
  }

  /**
   * A frequency of 1 or more shows the sentence, so a frequency of 3 fills the string resource
   * with "3". Zero, a negative value, an error status or a parse failure all hide the layout.
   */
  public void parkingFrequencyResponse(JSONObject response) {
    PLog.i("TicketingActivity", "ParkingFrequency Response - " + response.toString());
    try {
      if (response.getInt("status") == 200) {
        JSONObject data = response.getJSONObject("data");
        int frequency = data.getInt("frequency");
        if (frequency >= 1) {
          String message = getString(R.string.activity_ticketing_parker_frequency_sentence, "" + frequency);
          parkerFrequencyTextView.setText(message);
          parkerFrequencyLayout.setVisibility(View.VISIBLE);
        } else {
          parkerFrequencyLayout.setVisibility(View.GONE);
        }
      } else {
        PLog.e("TicketingActivity", "parkingFrequencyResponse Error - " + response.toString());
        parkerFrequencyLayout.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      PLog.logException("TicketingActivity", e);
      parkerFrequencyLayout.setVisibility(View.GONE);
    }
  }

  /**
   * The previous adjustment is dropped and the call is marked pending before sending, so a stale
   * adjustment is never read while this request is outstanding. The reply goes to
   * dynamicAdjustmentHandler.
   */
  private void checkDynamicAdjustment(String licensePlateNumber, String stateId, String plateTypeId,
                                      String zoneId, String violationTypeId) {
    PLog.i("TicketingActivity", "Checking dynamic adjustment");
    dynamicAdjustment = null;
    adjustmentCallFinished = false;
    adjustmentCallFailed = false;
    ServerCalls serverCalls = new ServerCalls(dynamicAdjustmentHandler);
    RequestParams params = new RequestParams();
    params.put("operator_id", ParkingApplicationSettings.getOperatorId(this));
    params.put("lpn", licensePlateNumber);
    params.put("state_id", stateId);
    params.put("plate_type_id", plateTypeId);
    params.put("zone_id", zoneId);
    params.put("violation_type_id", violationTypeId);
    serverCalls.getDynamicAdjustment(params, ParkingApplicationSettings.getSessionKey(this));
  }

  private void changeViolationToWarning() {
    violationRadio.setChecked(false);
    warningRadio.setChecked(true);
  }

  private void changeWarningToViolation() {
    violationRadio.setChecked(true);
    warningRadio.setChecked(false);
  }

  private ViolationType getSelectedViolationType() {
    return (ViolationType) violationTypeSpinner.getSelectedItem();
  }

  /**
   * True when the adjusted fee falls below one cent. For example, a 2500-cent fee with an amount
   * of -2500 gives 0, which is a warning, while -2499 gives 1, which is not.
   */
  private boolean dynamicAdjustmantCreatedWarning(ViolationType violationType,
                                                  DynamicAdjustment adjustment) {

    int fee = violationType.getFeeInCents();
    return (fee + adjustment.getAmount()) < 1;
  }


  /**
   * The reply is delivered to whitelistCheckResponseHandler. The session key here comes from
   * ApplicationSettings, while checkDynamicAdjustment reads it from ParkingApplicationSettings.
   */
  private void checkWhitelist(final String licenseNumber, final String stateId, final String zoneId) {
    PLog.i("TicketingActivity", "Checking whitelist for violation");
    ServerCalls serverCalls = new ServerCalls(whitelistCheckResponseHandler);
    RequestParams params = new RequestParams();
    params.put("lpn", licenseNumber);
    params.put("state_id", stateId);
    params.put("zone_id", zoneId);
    serverCalls.getWhitelist(params, ApplicationSettings.getSessionKey(this));
  }

  /**
   * The searching indicator is hidden before the status is checked. On a non-200 status, the
   * server's reason is passed to the two-argument hideLocationSearching instead.
   */
  public void linkSpaceAddressResponse(JSONObject response) {
    hideLocationSearching(false);
    PLog.i("TicketingActivity", "LinkSpaceAddress Response - " + response.toString());
    try {
      if (response.getInt("status") == 200) {
        showLocationString(response.getJSONObject("data").getString("lastsavedspaceaddress"));
      } else {
        PLog.e("TicketingActivity", "linkSpaceAddressResponse Error - " + response.toString());
        hideLocationSearching(true, response.getString("reason"));
      }
    } catch (Exception e) {
      PLog.logException("TicketingActivity", e);
    }
  }

  @Override
  public void handleError(Throwable throwable, String errorMessage) {
    checkToHideProgressbar();
    // The throwable message and errorMessage are joined with no separator between them.
    PLog.e("TicketingActivity", "Ticketing response error - " + throwable.getMessage() + errorMessage, new IOException(throwable));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // After finish is called, the toggle and the super call still run for the home item.
        if (backToLprActivity) {
          finish();
        }

        toggle(256);
        break;
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Page 0 has no previous page, so that case falls to default and does nothing; nextButtonClicked
   * does the same on page 2.
   */
  public void prevButtonClicked(View v) {
    switch (this.currentFormPosition) {
      case 1:
        myPager.setCurrentItem(0, true);
        break;
      case 2:
        myPager.setCurrentItem(1, true);
        break;
      default:
        break;
    }
  }

  public void nextButtonClicked(View v) {
    switch (this.currentFormPosition) {
      case 0:
        myPager.setCurrentItem(1, true);
        break;
      case 1:
        myPager.setCurrentItem(2, true);
        break;
      default:
        break;
    }
  }

  /**
   * Records the page for the button handlers. It also gives menu_2 one touch mode on the first
   * page and another on pages 1 and 2.
   */
  private void currentItem(int position) {
    this.currentFormPosition = position;
    switch (position) {
      case 0:
        menu_2.setTouchModeAbove(1);
        break;
      case 1:
        menu_2.setTouchModeAbove(0);
        break;
      case 2:
        menu_2.setTouchModeAbove(0);
        break;
      default:
        break;
    }
  }

  /**
   * Pager index 1 opens the keyboard for user-defined page 2, and index 2 or more opens it for
   * page 3. Index 0 only hides the prev button and leaves the next button as it was.
   */
  private void checkNavigate(int position) {
    switch (position) {
      case 0:
        prevButton.setVisibility(View.GONE);
        break;
      case 1:
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        handleKeyboardPageChange(2);
        break;
      default:
        nextButton.setVisibility(View.GONE);
        handleKeyboardPageChange(3);
        break;
    }
  }

  private void handleKeyboardPageChange(int pageNumber) {
    View view = doesPageHaveTextView(pageNumber);
    if (view != null) {
      ViewUtils.showSoftKeyboard(this, view);
    }
  }

  /**
   * Returns the view of the first field on the given page that is neither a date nor a drop-down,
   * or null when the page has no such field.
   */
  private View doesPageHaveTextView(int pageNumber) {
    for (int i = 0; i < udLLList.size(); i++) {

      if (udLLList.get(i).getUserDef().getPage() == pageNumber) {
        if (!udLLList.get(i).getUserDef().isDate() &&
            !udLLList.get(i).getUserDef().isDropDown()) {
          return udLLList.get(i).getView();
        }
      } else {
        continue;
      }
    }
    return null;
  }

  /**
   * All three buttons are hidden first, so a value of issuanceOrder[2] outside 1 to 3 leaves no
   * issue button visible; a value of 3 shows it only on rightView.
   */
  private void setupIssueTicketButton() {
    leftView.findViewById(R.id.issue_ticket_button).setVisibility(View.GONE);
    rightView.findViewById(R.id.issue_ticket_button).setVisibility(View.GONE);
    middleView.findViewById(R.id.issue_ticket_button).setVisibility(View.GONE);
    switch (this.issuanceOrder[2]) {
      case 1:
        leftView.findViewById(R.id.issue_ticket_button).setVisibility(View.VISIBLE);
        break;
      case 2:
        middleView.findViewById(R.id.issue_ticket_button).setVisibility(View.VISIBLE);
        break;
      case 3:
        rightView.findViewById(R.id.issue_ticket_button).setVisibility(View.VISIBLE);
        break;
      default:
        break;
    }
  }

  private View getViewWithOrder(int order) {
    switch (order) {
      case 1:
        return this.leftView;
      case 2:
        return this.middleView;
      case 3:
        return this.rightView;
      default:
        return null;
    }
  }

  /**
   * Any non-zero persist_violation_types setting turns persistence on. A persisted value wins over
   * the zone default, and with the autocomplete input it is written as text instead of a spinner
   * choice.
   */
  private void setDefaultViolationType(Zone zone) {
    int persistViolations = OperatorSetting.getIntOperatorSetting(this, "persist_violation_types", 0);
    boolean persistViolationTypes = persistViolations != 0;
    int defaultViolationTypeId = zone.getDefaultViolationTypeId();

    // no default if zone has none and persist is disabled
    if (defaultViolationTypeId == 0 && !persistViolationTypes) {
      return;
    }

    // set the text value if persist is enabled and the autocomplete input is used
    if (persistViolationTypes && this.autoCompleteViolationTypeFl) {
      String persistViolation = ParkingApplicationSettings.getPersistViolationType(this);
      this.violationTypeEditText.setText(persistViolation);
      lastCorrectViolationType = persistViolation;
    } else {
      // persist takes precedence to zone's default
      int selection = 0;
      // When no spinner item matches, selection stays 0, so the first item is chosen rather than
      // leaving the earlier choice.
      if (persistViolationTypes) {
        String persistViolation = ParkingApplicationSettings.getPersistViolationType(this);
        for (int i = 0; i < this.violationTypeSpinner.getCount(); i++) {
          // A persisted value is matched against the item's toString text, while the zone default
          // below is matched by the id string.
          if (violationTypeSpinner.getItemAtPosition(i).toString().equals(persistViolation)) {
            selection = i;
            break;
          }
        }

        this.violationTypeSpinner.setSelection(selection);
      } else {
        for (int i = 0; i < this.violationTypeSpinner.getCount(); i++) {
          // For example, a zone default id of 7 selects the first item whose getId equals "7".
          if (((ViolationType) this.violationTypeSpinner.getItemAtPosition(i)).getId().equals(String.valueOf(defaultViolationTypeId))) {
            selection = i;
            break;
          }
        }

        this.violationTypeSpinner.setSelection(selection);
      }
    }
  }

  /**
   * Fills the spinner first when it is empty. If no item has the given id, the current selection
   * is left unchanged.
   */
  private void setViolationTypeById(int id) {

    if (violationTypeSpinner.getCount() == 0) {
      populateViolationTypeSpinner();
    }
    for (int i = 0; i < violationTypeSpinner.getCount(); i++) {
      String value = Integer.toString(id);
      if (((ViolationType) violationTypeSpinner.getItemAtPosition(i)).getId().equals(value)) {
        violationTypeSpinner.setSelection(i);
        return;
      }
    }
  }

  /**
   * id is the stored ticket's id, used both for the chalking record and for the LPR link. The
   * violation and zone are stored first, so the next form's defaults follow this ticket even if a
   * later step fails.
   */
  private void writeTicketPostActions(int id, PrintableTicket printableTicket) {
    try {
      // save violation type and zone for next ticket
      ParkingApplicationSettings.setPersistViolationType(this, printableTicket.violation);
      ParkingApplicationSettings.setPersistZone(this, printableTicket.zone);

      // The chalking record is saved only when the ticket has a match date, but the values come
      // from this activity's chalking fields, not from the ticket.
      if (!printableTicket.chalkingMatchDate.equals("")) {
        TicketUtils.saveChalkingInfo(TicketingActivity.this, id, chalkingMarkId,
            chalkingMatchDate, chalkingMatchTimeLimit, chalkingMatchDifference,
            chalkingFirstMarked);
      }
      if (lprViolationId != 0) {
        // link the issued ticket to the LPR violation it was issued from
        PPDatabaseManager dbManager = null;
        try {
          dbManager = new PPDatabaseManager(TicketingActivity.this);
          // The id is passed as a string, and only the first row returned is updated with the new
          // ticket id.
          ArrayList<LPRViolation> lprViolations = dbManager.getLPRViolation(ApplicationSettings.getOperatorId(TicketingActivity.this), lprViolationId + "");
          if (!lprViolations.isEmpty()) {
            LPRViolation violation = lprViolations.get(0);
            violation.setViolationId(id + "");
            dbManager.updateLPRViolation(violation);
          }
        } catch (Exception e) {
          PLog.logException("TicketingActivity", e);
        } finally {
          // The finally block closes the database, resets lprViolationId and sends the broadcast
          // even when the lookup or update threw.
          if (dbManager != null) {
            dbManager.close();
          }
          lprViolationId = 0;
          // notify receivers that the LPR violation was updated
          sendBroadcast(new Intent("UPDATE_LPR_VIOLATION_ACTION"));
        }
      }

      // clear this data or it might be reused for the next ticket
      dynamicAdjustment = null;
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
}

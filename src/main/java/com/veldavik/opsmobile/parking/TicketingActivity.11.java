/*
 * Builds parts of a three-page form for issuing parking tickets and warnings, where each page is a
 * view chosen through issuanceOrder and supplied by FormPagerAdapter. setupNavigations chains the
 * keyboard's Next action through the visible text fields of one page and then moves to the next
 * page, re-running itself for that page. getOutstandingTicketsText turns a ticket-lookup JSON
 * array into a summary sentence, and displayScofflawDialog can show a related message in a dialog.
 * The widget, adapter and listener fields are shared by these methods and the pager, and
 * nullOutObjects releases them when the screen is finished with them.
 */
package com.veldavik.opsmobile.parking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.veldavik.opsmobile.core.adapters.AutocompleteAdapter;
import com.veldavik.opsmobile.core.common.ImageHolder;
import com.veldavik.opsmobile.core.common.VehicleColor;
import com.veldavik.opsmobile.core.common.VehicleMake;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView;
import com.veldavik.opsmobile.core.utils.PPEditText;
import com.veldavik.opsmobile.core.utils.PPGridView;
import com.veldavik.opsmobile.core.utils.PPNotesDialog;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.parking.adapters.VehicleModelAdapter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketingActivity extends BaseParkingActivity
{
    private View                       leftView;
    private View                       middleView;
    private View                       rightView;
    private Spinner                    violationTypeSpinner;
    private Spinner                    zoneSpinner;
    private Spinner                    vehicleTypeSpinner;
    private PPAutoCompleteTextView     make;
    private PPAutoCompleteTextView     model;
    private PPAutoCompleteTextView     color;
    private PPEditText                 lpn;
    private PPEditText                 vin;
    private EditText                   space;
    private EditText                   location;
    private AutocompleteAdapter<VehicleMake>  makeAdapter;
    private VehicleModelAdapter        modelAdapter;
    private AutocompleteAdapter<VehicleColor> colorAdapter;
    private ArrayAdapter<Zone>         zoneAdapter;
    private PPNotesDialog                notesDialog;
    private PPNotesDialog                internalNotesDialog;
    /**
     * Calls makeChanged whenever focus changes, whether gained or lost, but opens the soft
     * keyboard only when the field gains focus.
     */
    private View.OnFocusChangeListener       makeOnFocusChangeListener                   = new View.OnFocusChangeListener()
    {

        @Override
        public void onFocusChange(View view, boolean gotFocus)
        {
            makeChanged(gotFocus);
            if (gotFocus)
            {
                ViewUtils.showSoftKeyboard(TicketingActivity.this, view);
            }
        }

    };
    /**
     * Holds the focus listeners for user-defined fields; nullOutObjects clears the reference.
     */
    private ArrayList<View.OnFocusChangeListener> userDefOnFocusListeners = new ArrayList<View.OnFocusChangeListener>();
    /**
     * Entries whose isviolation is not 1 count as warnings; a missing isviolation defaults to 1,
     * so such an entry counts as a ticket. Each ticket adds amountincents minus amountpaid, with
     * either value taken as 0 when absent. The result is the warnings sentence, the ticket
     * sentence, or both joined by a space, with the second using its with-and wording. Any
     * exception is logged, and the text built so far is returned, which is empty if the failure
     * happened inside the loop.
     */
    private String getOutstandingTicketsText(JSONArray jsonArray, String scofflaw)
    {
        String text = "";
        try
        {
            int ticketCount = 0;
            int totalOutstandingAmountInCents = 0;
            int warningCount = 0;
            JSONObject obj;
            int arrayLength = jsonArray.length();
            for (int i = 0; i < arrayLength; i++)
            {
                obj = jsonArray.getJSONObject(i);
                if (obj.optInt("isviolation", 1) != 1)
                {
                    warningCount++;
                    continue;
                }

                int amountPaid = 0;
                try
                {
                    amountPaid = obj.optInt("amountpaid", 0);
                }
                catch (Exception e)
                {
                    //do nothing
                }
                int amountInCents = obj.optInt("amountincents", 0);
                // Example: tickets {amountincents 5000, amountpaid 2000} and {3000, no amountpaid}
                // give 3000 + 3000 = 6000 cents across 2 tickets, so plural is "s".
                int outstandingAmount = amountInCents - amountPaid;
                totalOutstandingAmountInCents += outstandingAmount;
                ticketCount++;
            }

            // An empty array skips every sentence and returns "".
            if (arrayLength >= 1)
            {
                if (warningCount > 0)
                {
                    String warningPlural = "";
                    if (warningCount > 1)
                    {
                        warningPlural = "s";
                    }
                    text = getString(R.string.activity_ticketing_warnings_sentence, "" + warningCount, warningPlural);
                }

                // An empty scofflaw string selects the plain wording. Any other value selects the
                // scofflaw wording, which takes scofflaw as its first format argument.
                if (ticketCount > 0 && "".equals(scofflaw) == true)
                {
                    String plural = "";
                    if (ticketCount > 1)
                    {
                        plural = "s";
                    }
                    text = text.length() == 0 ? getString(R.string.activity_ticketing_outstanding_tickets_sentence,
                                                  "" + ticketCount, plural, ViewUtils.getDollarsFromCents(totalOutstandingAmountInCents))
                            : text + " " + getString(R.string.activity_ticketing_outstanding_tickets_with_and_sentence,
                                    "" + ticketCount, plural, ViewUtils.getDollarsFromCents(totalOutstandingAmountInCents));
                }
                else if (ticketCount > 0 && "".equals(scofflaw) == false)
                {
                    String plural = "";
                    if (ticketCount > 1)
                    {
                        plural = "s";
                    }
                    text = text.length() == 0 ? getString(R.string.activity_ticketing_scofflaw_outstanding_tickets_sentence, scofflaw,
                                                  "" + ticketCount, plural, ViewUtils.getDollarsFromCents(totalOutstandingAmountInCents))
                            : text + " " + getString(R.string.activity_ticketing_scofflaw_outstanding_tickets_with_and_sentence, scofflaw,
                                    "" + ticketCount, plural, ViewUtils.getDollarsFromCents(totalOutstandingAmountInCents));
                }
            }
        }
        catch (Exception e)
        {
            PLog.logException("TicketingActivity", e);
        }
        return text;
    }
    /**
     * Holds the most recently built scofflaw dialog. Each call to displayScofflawDialog replaces
     * it.
     */
    private AlertDialog scofflawDialog;
    /**
     * Opens the ticket history screen with the outstanding_tickets extra set to true.
     */
    private View.OnClickListener onOutstandingTicketLayoutClickListener              = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            Intent ticketHistoryActivity = new Intent(TicketingActivity.this, TicketHistoryActivity.class);
            ticketHistoryActivity.putExtra("outstanding_tickets", true);
            startActivity(ticketHistoryActivity);
        }
    };
    /**
     * Opens the external-information screen with no extras.
     */
    private View.OnClickListener onExternalInformationMessageLayoutClickListener     = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent externalInfoActivity = new Intent(TicketingActivity.this, ExternalInformationActivity.class);
            startActivity(externalInfoActivity);
        }

    };
    /**
     * Maps each pager position to the page order value passed to getViewWithOrder.
     * setupNavigations also reads index 2 to decide whether to auto-focus the first field.
     */
    private int[]                            issuanceOrder;
    private ArrayList<ImageHolder>           list;
    private PPGridView                       gridview;
    /**
     * Dismisses only a dialog that exists and is showing, so it can be called when no dialog was
     * ever built. A failure is logged, not thrown.
     */
    private void dismissScofflawDialog() {
        try {
            if (this.scofflawDialog != null && this.scofflawDialog.isShowing()) {
                this.scofflawDialog.dismiss();
            }
        } catch (Exception e) {
            PLog.e("TicketingActivity", e);
        }

    }
    /**
     * The message shown is the take-action string, a blank line, and then msg. Both the OK button
     * and cancelling close the dialog.
     */
    private void displayScofflawDialog(String msg) {
        try {
            DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismissScofflawDialog();
                }

            };
            scofflawDialog = new AlertDialog.Builder(TicketingActivity.this, ViewUtils.resolveAlertDialogTheme(TicketingActivity.this)).create();
            scofflawDialog.setCancelable(true);
            scofflawDialog.setTitle(getString(R.string.scofflaw_alert_dialog_title));
            scofflawDialog.setMessage(getString(R.string.scofflaw_alert_dialog_take_action) + "\n\n" + msg);
            scofflawDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", positiveButtonListener);
            scofflawDialog.show();
        } catch (Exception e) {
            PLog.logException("TicketingActivity", e);
        }

    }
    /**
     * Counts lookup calls finished out of totalTicketLookupAPICalls. checkToHideProgressbar resets
     * both to zero once they match.
     */
    private int  apiCallCount;
    private int  totalTicketLookupAPICalls;
    /**
     * Each finished lookup calls this once. For example, with a total of 2, the second call makes
     * the count equal the total and both are reset to 0. The total must be set before the first
     * call.
     */
    private void checkToHideProgressbar() {
        apiCallCount++;
        if (apiCallCount == totalTicketLookupAPICalls) {
            apiCallCount = 0;
            totalTicketLookupAPICalls = 0;
        }

    }
    /**
     * position is 0, 1 or 2, selecting leftView, middleView or rightView. Every failure inside is
     * logged, not thrown.
     */
    private void setupNavigations(final int position)
    {
        try
        {
            View[] vg = new View[3];
            vg[0] = leftView;
            vg[1] = middleView;
            vg[2] = rightView;

            // Collects only visible EditTexts, depth-first in child order, so a hidden field never
            // takes part in the Next chain.
            final ArrayList<EditText> editTextList = getEditTexts(vg[position], new ArrayList<EditText>());
            if (!editTextList.isEmpty())
            {
                // Skip over non-focusable fields; if none follow, move on to the next page
                for (int x = 0; x < editTextList.size() && x != editTextList.size() - 1; x++)
                {
                    final EditText editText = editTextList.get(x);
                    final EditText nextText = editTextList.get(x + 1);
                    if (!nextText.isFocusable())
                    {
                        EditText checking = null;
                        // Example: for fields A, B (not focusable) and C, this scan from B finds
                        // C, so Next on A jumps straight to C.
                        for (int k = x + 1; k < editTextList.size(); k++)
                        {
                            checking = editTextList.get(k);
                            if (checking.isFocusable())
                            {
                                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                                final EditText ckeckingDf = checking;
                                editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                                {
                                    @Override
                                    public boolean onEditorAction(TextView textview, int actionId, KeyEvent event)
                                    {
                                        ckeckingDf.requestFocus();
                                        ViewUtils.showSoftKeyboard(TicketingActivity.this, editTextList.get(editTextList.size() - 1));
                                        return true;
                                    }
                                });
                                break;
                            }
                        }

                        // No focusable field follows, so Next on this field leaves the page the
                        // same way the last field does.
                        if (checking == null || !checking.isFocusable())
                        {
                            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                            {
                                @Override
                                public boolean onEditorAction(TextView textview, int actionId, KeyEvent event)
                                {
                                    int x = position;
                                    ViewUtils.hideSoftKeyboard((Activity) editText.getContext(), editText);
                                    nextButtonClicked(null);
                                    // Pages past index 2 do not exist, so the chain is re-wired
                                    // only when a following page is present.
                                    if (x < 2)
                                    {
                                        setupNavigations(position + 1);
                                    }
                                    return true;
                                }
                            });
                        }
                    }
                }

                // The last visible field always advances the pager and re-wires navigation for the
                // next page.
                final EditText lastEditText = editTextList.get(editTextList.size() - 1);
                lastEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                lastEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView textview, int actionId, KeyEvent event)
                    {
                        int x = position;
                        ViewUtils.hideSoftKeyboard((Activity) lastEditText.getContext(), lastEditText);
                        nextButtonClicked(null);
                        if (x < 2)
                        {
                            setupNavigations(position + 1);
                        }
                        // Returning false lets the editor's default handling run as well, unlike
                        // the other listeners, which return true.
                        return false;
                    }
                });

                // When issuanceOrder[2] is 1, the page is wired but no field is focused
                // automatically.
                if (issuanceOrder[2] == 1)
                {
                    return;
                }
                final EditText firstEditText = editTextList.get(0);
                // Posting delays the focus request and keyboard until the field's pending layout
                // work has run.
                firstEditText.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        firstEditText.requestFocus();
                        ViewUtils.showSoftKeyboard(TicketingActivity.this, firstEditText);
                    }
                });
            }

        }
        catch (Exception e)
        {
            PLog.logException("TicketingActivity", e);
        }
    }
    /**
     * Recurses through view groups and fills and returns the same list it was given. A view that
     * is not VISIBLE is skipped together with all of its children.
     */
    private ArrayList<EditText> getEditTexts(View v, ArrayList<EditText> list)
    {
        if (v.getVisibility() == View.VISIBLE)
        {
            if (v instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++)
                {
                    View child = vg.getChildAt(i);
                    getEditTexts(child, list);
                }
            }
            else if (v instanceof EditText)
            {
                list.add((EditText) v);
            }
        }
        return list;
    }

    /**
     * Hides the reissue overlay and saves the choice, so ApplicationSettings reports it should no
     * longer be shown.
     */
    public void onReissueOverlayClicked(View overlayView)
    {
        overlayView.setVisibility(View.GONE);
        ApplicationSettings.setShowReissueOverlay(this, false);
    }

    /**
     * Always supplies exactly three pages. Each page's view comes from getViewWithOrder using that
     * position's issuanceOrder entry.
     */
    private class FormPagerAdapter extends PagerAdapter
    {

        @Override
        public Object instantiateItem(View collection, int position)
        {
            // Each instantiation builds or fetches a view and adds it to the pager at child index
            // 0. destroyItem removes it again.
            View view = getViewWithOrder(issuanceOrder[position]);
            ViewPager mPager = (ViewPager) collection;
            mPager.addView(view, 0);
            return view;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            // The pager calls this each time it settles the primary page, so currentItem runs
            // repeatedly for the same position.
            currentItem(position);
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2)
        {
            ((ViewPager) arg0).removeView((View) arg2);

        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            // A page object is the view itself, so matching is by identity.
            return arg0 == ((View) arg1);
        }

        @Override
        public int getCount()
        {
            return 3;
        }

    }
    /**
     * The adapters are destroyed before their references are cleared, because destroy cannot be
     * reached afterwards. Since colorAdapter is null after one run, this must run only once.
     */
    private void nullOutObjects()
    {
        colorAdapter.destroy();
        makeAdapter.destroy();
        modelAdapter.destroy();
        violationTypeSpinner = null;
        zoneSpinner = null;
        vehicleTypeSpinner = null;
        make = null;
        model = null;
        color = null;
        lpn = null;
        vin = null;
        space = null;
        location = null;
        makeAdapter = null;
        modelAdapter = null;
        colorAdapter = null;
        zoneAdapter = null;
        gridview = null;

        pagerChangeListener = null;
        onOutstandingTicketLayoutClickListener = null;
        onExternalInformationMessageLayoutClickListener = null;
        spaceTextWatcher = null;
        editTextFocusChangeListener = null;
        zoneListener = null;
        vehicleTypeListener = null;
        notesDialog = null;
        internalNotesDialog = null;
        userDefOnFocusListeners = null;
        colorOnFocusChangeListener = null;
        makeOnFocusChangeListener = null;
        modelOnFocusChangeListener = null;
    }
    /**
     * Matches englishColor case-insensitively against a fixed set of names and returns the
     * localized string. Any other name comes back unchanged, for example "Teal" returns "Teal".
     * englishColor must not be null, since toLowerCase is called on it.
     */
    private String getColorTranslation(String englishColor)
    {
        switch (englishColor.toLowerCase())
        {
            case "white":
                return getString(R.string.color_white);
            case "black":
                return getString(R.string.color_black);
            case "silver":
                return getString(R.string.color_silver);
            case "grey":
                return getString(R.string.color_grey);
            case "gold":
                return getString(R.string.color_gold);
            case "red":
                return getString(R.string.color_red);
            case "brown":
                return getString(R.string.color_brown);
            case "maroon":
                return getString(R.string.color_maroon);
            case "tan":
                return getString(R.string.color_tan);
            case "beige":
                return getString(R.string.color_beige);
            case "orange":
                return getString(R.string.color_orange);
            case "bronze":
                return getString(R.string.color_bronze);
            case "yellow":
                return getString(R.string.color_yellow);
            case "green":
                return getString(R.string.color_green);
            case "blue":
                return getString(R.string.color_blue);
            case "purple":
                return getString(R.string.color_purple);
            case "other":
                return getString(R.string.color_other);
        }
        return englishColor;
    }
}

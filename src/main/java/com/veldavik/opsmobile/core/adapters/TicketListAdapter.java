/*
 * Turns a list of tickets into list rows showing the citation number, issue date, plate, violation
 * name and void or warning markers. The constructor loads the violation types once through
 * TicketUtils. getView reads each ticket by position from the same list handed to ArrayAdapter and
 * reuses recycled rows. It uses those loaded types only when a ticket carries no violation type
 * object of its own.
 */
package com.veldavik.opsmobile.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.common.Ticket;
import com.veldavik.opsmobile.core.common.ViolationType;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.TicketUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class TicketListAdapter extends ArrayAdapter<Ticket> {
    private ArrayList<Ticket> ticketList;
    private ArrayList<ViolationType> violationTypeList = new ArrayList<>();
    private LayoutInflater inflater;

    public TicketListAdapter(Context context, int resource, List<Ticket> objects) {
        super(context, resource, objects);
        // The cast needs the caller to pass an ArrayList; any other List type throws
        // ClassCastException here.
        ticketList = (ArrayList<Ticket>)objects;
        inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        violationTypeList = TicketUtils.getViolationTypeList(context, violationTypeList);
    }

    /**
     * Looks the id up in the list loaded by the constructor, so types added after construction are
     * not seen.
     */
    public ViolationType getViolationType(int violationId){
        return TicketUtils.getViolationType(violationId, violationTypeList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Ticket ticket = ticketList.get(position);

        View row = convertView;

        if(row == null) { // First time
            // Inflates only when no recycled row is offered; otherwise the old row's views are
            // overwritten below, so every view must be set on every call.
            row = inflater.inflate(R.layout.ticket_list_row, null);
        }

        // get views
        TextView citationView = row.findViewById(R.id.citation_number);
        TextView dateView = row.findViewById(R.id.issue_date);
        TextView lpnView = row.findViewById(R.id.lpn_text);
        TextView violationView = row.findViewById(R.id.violation_text);
        TextView voidView = row.findViewById(R.id.void_text);
        TextView warningView = row.findViewById(R.id.warning_text);

        String violation = "";

        ViolationType ticketViolationType = ticket.getViolationType();
        // The name comes from the ticket's own type, then an id lookup in the loaded list, then
        // the literal "Old Violation" if both fail.
        if (ticketViolationType == null) {
            // maybe this is an old violation type
            ViolationType violationType = getViolationType(ticket.getViolationId());
            violation = violationType != null ? violationType.toString() : "Old Violation";
        } else {
            violation = ticketViolationType.toString();
        }

        // look for an LPN for the ticket
        String lpn = ticket.getLicense();
        String lpnLabel = "";
        String lpnAppend = "";
        // With license "ABC123" the citation line reads "Citation #/LPN: 1234/" and the plate
        // shows in its own view; with an empty license it reads "Citation #: 1234".
        if (PPStringUtils.isNotEmpty(lpn)) {
            lpnLabel = "/LPN";
            lpnAppend = "/";
        } else {
            lpnAppend = "";
        }

        // set the fields
        if (ticket.hasCustomTicketNumber()) {
            citationView.setText("Citation #" + lpnLabel + ": " + ticket.getTicketNumber() + lpnAppend);
        } else {
            // Without a custom number, the numeric ticket id is turned into its decimal string and
            // formatted through CustomTicketNumber.
            BigInteger bigTicketNumber = BigInteger.valueOf(ticket.getTicketId());

            citationView.setText("Citation #" + lpnLabel + ": " +
                    CustomTicketNumber.get(getContext(), bigTicketNumber.toString()) + lpnAppend);
        }

        dateView.setText(ticket.formattedDate());
        lpnView.setText(ticket.getLicense());
        violationView.setText(violation);

        if (ticket.isVoid) {
            voidView.setVisibility(View.VISIBLE);
        } else {
            voidView.setVisibility(View.GONE);
        }

        // A warning shows only for tickets that are neither violations nor void, so a void ticket
        // never shows both markers.
        if (!ticket.isViolation && !ticket.isVoid) {
            warningView.setVisibility(View.VISIBLE);
        } else {
            warningView.setVisibility(View.GONE);
        }

        return row;
    }
}

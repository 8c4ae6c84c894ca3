package com.rensalix.n5library.status;

import android.os.Message;

import com.rensalix.command.N5Command;
import com.rensalix.n5library.client.N5ServiceClient;
import com.rensalix.util.Logger2;

import java.util.ArrayList;

/**
 * Fixed list of status requests, each with its own refresh interval in nanoseconds.
 */
public class StatusQueue {
	private final ArrayList<StatusItem> items;
	private int index;

	StatusQueue(N5ServiceClient serviceClient) {
		this.items = new ArrayList<>();
		Message message = serviceClient.obtainMessage(N5Command.SERVICE_ID);
		// SERVICE_ID and KEYMAP_ID never time out, so they are sent only until the first reply, or
		// again after clearSentTimes.
		this.items.add(new StatusItem(message, Long.MAX_VALUE));
		message = serviceClient.obtainMessage(N5Command.KEYMAP_ID);
		this.items.add(new StatusItem(message, Long.MAX_VALUE));
		message = serviceClient.obtainMessage(N5Command.PLATFORM_AVAILABLE);
		this.items.add(new StatusItem(message, 5000000000L));
		message = serviceClient.obtainMessage(N5Command.DOCKED_STATUS);
		this.items.add(new StatusItem(message, 5000000000L));
		message = serviceClient.obtainMessage(N5Command.PRINT_GET_STATUS);
		// Printer status refreshes every second. The 5000000000 entries refresh every five
		// seconds.
		this.items.add(new StatusItem(message, 1000000000L));

		message = serviceClient.obtainMessage(N5Command.PRINT_GET_TEMP);
		this.items.add(new StatusItem(message, 5000000000L));
		message = serviceClient.obtainMessage(N5Command.HOT_SWAP_FULL_PERCENT);
		this.items.add(new StatusItem(message, 5000000000L));
		message = serviceClient.obtainMessage(N5Command.MICROCONTROLLER_IDS);
		this.items.add(new StatusItem(message, 5000000000L));
	}

	// make all items due immediately
	public synchronized void clearSentTimes() {
		for(StatusItem item : this.items) {
			item.setSentNanos(0);
		}
	}

	/**
	 * An item is only stamped when its reply arrives, not when it is sent. An unanswered item
	 * stays due and is sent again on every pass.
	 */
	public synchronized void markResponded(Message message) {
		Logger2.log(this, String.format("StatusItem RSP: %s",N5Command.getByValue(message.what).toString()));
		for(StatusItem item : this.items) {
			// Every item whose what matches is stamped.
			if(item.getMessage().what == message.what) {
				item.setSentNanos(System.nanoTime());
			}
		}
	}

	// return the first item that is due to be refreshed
	synchronized StatusItem first() {
		// reset iteration
		this.index = 0;
		// evaluate for the first item
		return next();
	}

	// return the next item that is due to be refreshed, or null when none is left
	synchronized StatusItem next() {
		// The index is shared between first and next, so one walk through the queue must not
		// overlap another.
		while(this.index < this.items.size()) {
			// get the current item pointed to by index, and increment index for next call
			StatusItem item = items.get(this.index++);
			// logs when requested, not when needed
			if(item.isDue()) {
				String commandString = N5Command.getByValue(item.getMessage().what).toString();
				Logger2.log(this, String.format("StatusItem REQ: (%d) %s", item.getOverdueNanos() / 1000000, commandString));
				return item;
			}
		}
		// Null ends the walk once no due item is left.
		return null;
	}
}

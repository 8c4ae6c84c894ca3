package com.rensalix.n5library.status;

import android.os.Message;

public class StatusItem {
	private Message message;					// status request message
	/**
	 * A sentNanos of 0 marks an item as never answered, so it is due at once.
	 */
	private long timeoutNanos, sentNanos;		// time betw/ requests, time of last response (0 = never)

	public StatusItem() {
		// null object... do nothing until constructed with parameters
	}

	public StatusItem(Message msg, long timeout) {
		this.message = msg;
		this.timeoutNanos = timeout;
		this.sentNanos = 0;
	}

	public Message getMessage() { return this.message; }
	public void setSentNanos(long newValue) { sentNanos = newValue; }

	public boolean isDue() {
		// An item with a Long.MAX_VALUE timeout never goes overdue, so it is due only while
		// sentNanos is 0.
		return getOverdueNanos() > 0 || sentNanos == 0;
	}

	public long getOverdueNanos() {
		// Timeout 5000000000 with 6000000000 elapsed gives 1000000000 overdue.
		long overdueNanos = System.nanoTime() - sentNanos;
		// subtracting at the end avoids overflow by two large numbers
		return (overdueNanos > timeoutNanos ? overdueNanos - timeoutNanos : 0);
	}
}

/*
 * Each tick, while the service is bound, sends every due status request from the queue; onMessage
 * restarts an item's timer on its reply, and reset makes all items due.
 */
package com.rensalix.n5library.status;

import android.os.Message;

import com.rensalix.n5library.client.N5ServiceConnection;
import com.rensalix.util.PeriodicTask;

public class StatusPoller extends PeriodicTask {
	private N5ServiceConnection client;
	private StatusQueue queue;

	public StatusPoller(N5ServiceConnection client) {
		super(1000L);
		this.client = client;
		this.queue = new StatusQueue(client.getServiceClient());
	}

	@Override
	public void onTick() {
		// skip invalid state
		if(! client.isBound())
			return;

		// request all due items
		StatusItem next = queue.first();
		while(next != null) {
			client.getServiceClient().send(next.getMessage());
			// Items are marked only on reply, so an unanswered request is re-sent every tick.
			next = queue.next();
		}
	}

	public void onMessage(Message message) {
		this.queue.markResponded(message);
	}

	// reset timers to origin
	public void reset() {
		queue.clearSentTimes();
	}
}

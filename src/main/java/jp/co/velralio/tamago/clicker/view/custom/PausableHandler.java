/*
 * Handler that can hold messages back. While paused, each incoming message is copied into a queue,
 * and flushPending unpauses and sends the queued messages again in arrival order. Delivery goes to
 * a weakly referenced receiver, and once that receiver is gone every message is dropped.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Vector;

public final class PausableHandler extends Handler {
	final Vector<Message> pendingMessages = new Vector<Message>();
	final WeakReference<MessageReceiver> receiver;
	private boolean paused;

	public PausableHandler(final MessageReceiver receiver) {
		super();
		this.receiver = new WeakReference<MessageReceiver>(receiver);
	}

	public final void flushPending() {

		this.paused = false;

		// Taking from the head keeps the arrival order. sendMessage queues each message again, so
		// it comes back through handleMessage.
		while (this.pendingMessages.size() > 0) {
			final Message message = this.pendingMessages.elementAt(0);
			this.pendingMessages.removeElementAt(0);
			this.sendMessage(message);
		}

	}

	public final void pause() {

		this.paused = true;
	}

	@Override
	public final void handleMessage(final Message message) {

		// A message arriving after the receiver is collected is dropped, not queued.
		if (this.receiver.get() == null) {
			return;
		}

		if (this.paused) {

			// A copy is queued because the Looper recycles the original once handleMessage
			// returns.
			final Message m = new Message();
			m.copyFrom(message);
			this.pendingMessages.add(m);
		} else {
			this.receiver.get().onMessage(message);
		}
	}
}

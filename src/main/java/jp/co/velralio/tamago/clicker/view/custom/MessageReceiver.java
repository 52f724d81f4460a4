/*
 * Callback through which PausableHandler delivers each message it does not hold back.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.os.Message;

public interface MessageReceiver {
	void onMessage(Message m);
}

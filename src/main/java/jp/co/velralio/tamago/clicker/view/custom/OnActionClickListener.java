/*
 * Callback that receives a Link together with the clicked view.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.view.View;

import jp.co.velralio.tamago.clicker.model.Link;

public interface OnActionClickListener {
	void onActionClick(final Link link, View v);
}

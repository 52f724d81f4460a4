/*
 * Callback that reports a selected index as a plain int.
 */
package jp.co.velralio.tamago.clicker.view.custom;

public interface OnIndexSelectedListener {

	void onIndexSelected(int index);
}

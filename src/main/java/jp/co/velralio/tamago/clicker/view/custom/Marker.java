/*
 * Interface that exposes the app-wide log tag as TAG.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import jp.co.velralio.tamago.clicker.AppConstants;

public interface Marker {

    String TAG = AppConstants.TAG;
}

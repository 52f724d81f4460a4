/*
 * Bitmap scaling modes; PageHotspotsView uses FIT_XY for its preview.
 */
package jp.co.velralio.tamago.clicker.view.custom;

public enum ScaleMode {
	FILL, FIT_XY, CROP_CENTER, CROP_TOP

}

/*
 * Empty interface with no members, so implementing it requires no methods.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

public interface DialogMarker {
}

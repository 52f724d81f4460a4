package jp.co.velralio.tamago.clicker.view.custom;

/**
 * Empty marker interface with no methods.
 */
public interface Marker {
}

/*
 * Three-state result of getGpsStatus: no stored choice yet, refused, or allowed.
 */
package jp.co.velralio.tamago.clicker.location;

/**
 * Location permission status.
 */
public enum LocationPermissionStatus {

    STATUS_INDETERMINATE,
    STATUS_UNAUTHORIZED,
    STATUS_AUTHORIZED;

}

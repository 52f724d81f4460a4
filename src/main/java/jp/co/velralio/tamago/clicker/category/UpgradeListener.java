/*
 * Callback notified just before the database schema is upgraded.
 */
package jp.co.velralio.tamago.clicker.category;

public interface UpgradeListener {
    void onBeforeUpgrade();
}

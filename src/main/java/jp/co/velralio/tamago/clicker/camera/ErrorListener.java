package jp.co.velralio.tamago.clicker.camera;

/**
 * Error listener which notified when there is an error occurred.
 */
public interface ErrorListener {
    /**
     * Called if any error occurred.
     *
     * @param message
     *            error message
     */
    void onError(String message);
}

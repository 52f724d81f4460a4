package jp.co.velralio.tamago.clicker.camera;

/**
 * Scale type.
 */
public enum ScaleType {
    /**
     * Fill.
     */
    FILL,
    /**
     * Fit XY.
     */
    FIT_XY,
    /**
     * Crop center.
     */
    CROP_CENTER
}

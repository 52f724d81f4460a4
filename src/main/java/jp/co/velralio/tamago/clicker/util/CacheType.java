package jp.co.velralio.tamago.clicker.util;

/**
 * LruCache type
 *
 */
public enum CacheType {
    /**
     * bitmap cache type
     */
    BMP,

    /**
     * view cache type
     */
    VIEW
}

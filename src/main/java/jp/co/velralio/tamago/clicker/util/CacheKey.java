package jp.co.velralio.tamago.clicker.util;

/**
 * Cache key interface to store bitmaps
 *
 */
public interface CacheKey {

    /**
     * Returns cache key
     *
     * @return
     */
    String getKey();
}

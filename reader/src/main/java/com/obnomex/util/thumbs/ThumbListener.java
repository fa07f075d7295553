package com.obnomex.util.thumbs;

/**
 * Hears when a requested thumb has loaded, or failed to (resultCode below 0, as the thumb task sets it).
 */
public interface ThumbListener {

    void thumbAvailable(Thumb thumb);

    void thumbError(Thumb thumb, int resultCode);
}

package com.jalvanor.scanner.sdk;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * This is contract class for apply image effects
 * - You must to implements this contract to able to create image effect
 * - Interface define set of effects (@see EFFECT).
 * - Interface define input resource as a @see Bitmap
 */
public interface EffectProvider {

    // List of support effects
    public enum EFFECT {
        /**
         * AUTO has no description in this contract; which effect it picks is up to the
         * implementation.
         */
        AUTO,

        /* keep origin image without effect */
        NONE,

        /* color 1- cap mau 1*/
        COLOR,

        /* color 2- cap mau 2*/
        COLOR2,

        /* color maggic*/
        MAGIC,

        /* grey scale (black&white)  */
        GRAY,

        /* Pure black-white */
        BW,

        /* enhancement 1 - text mode */
        TEXT1,

        /* enhancement 2 - text mode */
        TEXT2,

        /* enhancement 3 - text mode */
        TEXT3,

        /* enhancement 4 - text mode */
        TEXT4
    }


    /**
     * Configure input resource for filter
     * This must be Bitmap type.
     *
     * @param source Resource bitmap for apply filter
     */
    public void setSource(Bitmap source);

    /**
     * This contract sets no range or meaning for level; each implementation defines them.
     */
    public void setLevel(int level);

    /**
     * Apply effect type on demand
     *
     * @param type       Determine effect type will apply to image
     * @param properties (Optional) Some additional property specific for each effect.
     * @return Return a bitmap that appied filter.
     */
    public Bitmap applyEffect(EFFECT type, Bundle properties);


    /**
     * Every implementation must provide this; what it frees is left to the implementation.
     */
    public void release();
}

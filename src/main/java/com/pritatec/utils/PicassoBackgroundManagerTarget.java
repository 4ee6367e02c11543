/*
 * Lets Picasso deliver a loaded image straight into a Leanback BackgroundManager. A loaded bitmap
 * becomes the background; on failure, the error drawable that Picasso passes is set instead. Any
 * IllegalStateException from the manager is swallowed inside these callbacks. Equality and hash
 * follow the wrapped manager, so two targets around the same manager compare equal and hash alike.
 */
package com.pritatec.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import androidx.leanback.app.BackgroundManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoBackgroundManagerTarget implements Target {
    BackgroundManager mBackgroundManager;

    public PicassoBackgroundManagerTarget(BackgroundManager backgroundManager) {
        mBackgroundManager = backgroundManager;
    }

    /**
     * Nothing is shown while loading; the current background stays.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        try {
            mBackgroundManager.setDrawable(drawable);
        } catch (IllegalStateException exception) {
            // Ignored
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        try {
            mBackgroundManager.setBitmap(bitmap);
        } catch (IllegalStateException exception) {
            // Ignored
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PicassoBackgroundManagerTarget that = (PicassoBackgroundManagerTarget) o;

        return mBackgroundManager.equals(that.mBackgroundManager);

    }

    @Override
    public int hashCode() {
        return mBackgroundManager.hashCode();
    }
}

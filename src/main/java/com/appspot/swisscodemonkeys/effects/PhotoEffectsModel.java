/*
 * Holds the editor's shared state: the loaded original bitmap, the result of applying the effect
 * list, a thumbnail of each, and the URI of the image being edited. One ImageEffects instance
 * supplies the BitmapPool that the effect list and both adapters are built on, so the bitmaps here
 * are freed back into that pool. Setting the original or the effect result frees the bitmap it
 * replaces and that bitmap's thumbnail, then builds a new thumbnail. Only the original's thumbnail
 * is also handed to the effect list adapter.
 */
package com.appspot.swisscodemonkeys.effects;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.appspot.swisscodemonkeys.image.ImageUtil;
import com.appspot.swisscodemonkeys.image.effects.BitmapPool;
import com.appspot.swisscodemonkeys.image.effects.EffectList;
import com.appspot.swisscodemonkeys.image.effects.ImageEffects;

public class PhotoEffectsModel {           
    /**
     * Thumbnail edge in density-independent units, multiplied by the system display density before
     * use: at density 1.5 thumbnails fit a 150-pixel square.
     */
    public static final int THUMB_SIZE = 100;
    
    private final ImageEffects imageEffects = new ImageEffects();
    private final BitmapPool bitmapPool;
    private final EffectList list;
    private final ImageAdapter imageAdapter;
    private final EffectListAdapter effectListAdapter;

    private Bitmap bitmapWithEffect;
    private Bitmap original;
    private Bitmap effectThumb;
    private Bitmap originalThumb;

    /** URI string of the currently edited image, or "" if none. */
    private String currentImage = "";

    protected final ImageUtil imageUtil;

    
    public PhotoEffectsModel(Context context, ImageUtil imageUtil) {
        this.imageUtil = imageUtil;
        bitmapPool = imageEffects.getBitmapPool();
        // The list gets the same pool as the adapters, so bitmaps it produces can be freed through
        // this model.
        list = new EffectList("custom", bitmapPool);
        imageAdapter = new ImageAdapter(context, bitmapPool);
        effectListAdapter = new EffectListAdapter(context, list, bitmapPool);
    }


    public Bitmap getOriginal() {
        return original;
    }


    /**
     * Takes ownership of the passed bitmap. The previous original and its thumbnail go back to the
     * pool, so callers must stop using them once they are replaced.
     */
    public void setOriginal(Bitmap original) {
        if (this.original != null) {
            bitmapPool.freeBitmap(this.original);
        }
        this.original = original;

        if (originalThumb != null) {
            bitmapPool.freeBitmap(originalThumb);
        }
        // Resources.getSystem() reads the system display metrics, not those of the context passed
        // to the constructor.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        int thumbsize = (int) (THUMB_SIZE * scale);
        originalThumb = imageEffects.fitInSquare(original, thumbsize);
        // The effect list adapter is given the new thumbnail on every replacement, so its entries
        // never show a freed one.
        effectListAdapter.setOriginalThumb(originalThumb);
    }


    public Bitmap getOriginalThumb() {
        return originalThumb;
    }


    public Bitmap getEffectThumb() {
        return effectThumb;
    }


    public Bitmap getBitmapWithEffect() {
        return bitmapWithEffect;
    }


    /**
     * Same ownership rule as setOriginal. The new effect thumbnail is not pushed to any adapter;
     * callers read it through getEffectThumb.
     */
    public void setBitmapWithEffect(Bitmap bitmapWithEffect) {
        if (this.bitmapWithEffect != null) {
            bitmapPool.freeBitmap(this.bitmapWithEffect);
        }
        this.bitmapWithEffect = bitmapWithEffect;

        if (effectThumb != null) {
            bitmapPool.freeBitmap(effectThumb);
        }
        float scale = Resources.getSystem().getDisplayMetrics().density;
        // The cast truncates: density 1.33 gives 133 pixels, not 133.0 rounded up.
        int thumbsize = (int) (THUMB_SIZE * scale);
        effectThumb = imageEffects.fitInSquare(bitmapWithEffect, thumbsize);
    }


    public ImageAdapter getImageAdapter() {
        return imageAdapter;
    }


    public EffectListAdapter getEffectListAdapter() {
        return effectListAdapter;
    }


    public EffectList getList() {
        return list;
    }


    public ImageEffects getImageEffects() {
        return imageEffects;
    }


    public ImageUtil getImageUtil() {
        return imageUtil;
    }


    public BitmapPool getBitmapPool() {
        return bitmapPool;
    }


    public void setCurrentImage(String currentImage) {
        this.currentImage = currentImage;
    }


    public String getCurrentImage() {
        return currentImage;
    }
}

/*
 * Supplies a gallery with one preview per effect in an EffectList, each made by applying that
 * effect to a shared thumbnail bitmap. Previews are rendered lazily in getView and kept in a cache
 * keyed by position. Replacing the thumbnail or the effect list hands the cached bitmaps back to
 * the BitmapPool and empties the cache, so the next draw renders afresh. The count stays zero
 * until both a list and a thumbnail have been set.
 */
package com.appspot.swisscodemonkeys.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.appspot.swisscodemonkeys.image.Cache;
import com.appspot.swisscodemonkeys.image.effects.BitmapPool;
import com.appspot.swisscodemonkeys.image.effects.EffectList;

public class ImageAdapter extends BaseAdapter {
    private final Context context;
    private int mGalleryItemBackground;
    
    /**
     * Keys are list positions, so an entry is only valid for the current list and thumbnail; clear
     * keeps that true.
     */
    private final Cache<Integer, Bitmap> bitmapCache = new Cache<Integer, Bitmap>(30);
    private BitmapPool bitmapPool;
    private Bitmap effectThumb;
    private EffectList effects;

    public ImageAdapter(Context c, BitmapPool bitmapPool) {
    	this.bitmapPool = bitmapPool;
        context = c;
        mGalleryItemBackground = R.drawable.gallery_item;
    }

    @Override
    public int getCount() {
        // Returning zero here keeps getView from running while effects or effectThumb is still
        // null.
        return effects != null && effectThumb != null ? effects.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView i;
        
        // A recycled view is reused only if it is an ImageView.
        if (convertView != null && convertView instanceof ImageView)
        	i = (ImageView) convertView;
        else
        	i = new ImageView(context);

        Bitmap bm = bitmapCache.get(position);
        // On a miss the effect is rendered once and cached, so scrolling back to a position reuses
        // the bitmap.
        if (bm == null) {
        	bm = effects.getEffects().get(position).applyEffect(effectThumb, false);
        	bitmapCache.put(position, bm);
        }
       
        i.setImageBitmap(bm);
        i.setAdjustViewBounds(true);
        i.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
        i.setBackgroundResource(mGalleryItemBackground);
        
        return i;
    }

	public void setEffectThumb(Bitmap effectThumb) {
		this.effectThumb = effectThumb;
		clear();
	}
	
	public Bitmap getEffectThumb() {
		return effectThumb;
	}
	
	public void setEffectList(EffectList effects) {
		this.effects = effects;
		clear();
	}
	
	public void clear() {
		// Every cached bitmap goes back to the pool before the entries are dropped.
		bitmapPool.freeBitmaps(bitmapCache.values());
		bitmapCache.clear();
	}
}

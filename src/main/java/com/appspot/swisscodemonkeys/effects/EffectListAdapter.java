/*
 * Supplies the gallery with one thumbnail per step of the effect chain. Position 0 is the original
 * thumbnail, position p shows it after the first p effects have been applied in order, and the
 * last position shows a plus icon. Computed thumbnails are cached by position, and the cache is
 * emptied through the bitmap pool when the effects or the original change. Until setOriginalThumb
 * supplies a bitmap, the adapter reports no items.
 */
package com.appspot.swisscodemonkeys.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.appspot.swisscodemonkeys.image.Cache;
import com.appspot.swisscodemonkeys.image.effects.BitmapPool;
import com.appspot.swisscodemonkeys.image.effects.EffectList;

/**
 * Provides an array of filtered bitmaps.
 */
public class EffectListAdapter extends BaseAdapter {
  /** Parent context. */
  private final Context context;
  /** Bitmap without any filter. */
  private Bitmap originalThumb;
  /** Additional icon at the end of the list (append filter button). */
  private Bitmap plusIcon;
  /** Effect list. */
  private EffectList effects;
  /** Gallery item background. */
  private int mGalleryItemBackground;
  /** Last filtered bitmaps. */
  private Cache<Integer, Bitmap> cache = new Cache<Integer, Bitmap>(20);
  /** Our bitmap pool. */
  private BitmapPool bitmapPool;

  /**
   * @param c Current context.
   * @param effects Effects to show.
   * @param bitmapPool Effect bitmap pool.
   */
  public EffectListAdapter(Context c, EffectList effects, BitmapPool bitmapPool) {
    // bitmapPool must be assigned before setEffects, because setEffects calls clear, which hands
    // the cache to the pool.
    this.bitmapPool = bitmapPool;
    setEffects(effects);
    context = c;
    plusIcon = BitmapFactory.decodeResource(c.getResources(), R.drawable.add);

    mGalleryItemBackground = R.drawable.gallery_item_arrow;
  }

  /** {@inheritDoc} */
  public int getCount() {
    // With 3 effects and an original the count is 5: the original, 3 effect steps and the plus
    // icon.
    return originalThumb == null ? 0 : effects.size() + 2;
  }

  /** {@inheritDoc} */
  public Object getItem(int position) {
    // The position itself is the item; callers use it to index the effect list.
    return position;
  }

  /** {@inheritDoc} */
  public long getItemId(int position) {
    return position;
  }

  /**
   * Builds position p by applying effect p-1 to the bitmap of position p-1, recursing down to the
   * original. With an empty cache, position 3 asks for 2, 2 for 1, and 1 for 0, then applies
   * effects 0, 1 and 2 in that order. Each intermediate result is cached along the way.
   */
  private Bitmap getBitmap(int position) {
    Bitmap bm;
    if (position == 0) {
      bm = getOriginalThumb();
    } else if (position == effects.size() + 1) {
      bm = plusIcon;
    } else {
      // A cache hit skips the whole chain below it, so a change to any effect needs clear() or the
      // cached results go stale.
      bm = cache.get(position);
      if (bm == null) {
        Bitmap prev = getBitmap(position - 1);
        bm = effects.getEffects().get(position - 1).applyEffect(prev, false);
        cache.put(position, bm);
      }
    }
    return bm;
  }

  /** {@inheritDoc} */
  public View getView(int position, View convertView, ViewGroup parent) {
    ImageView image;
    if (convertView != null && convertView instanceof ImageView) {
      image = (ImageView) convertView;
    } else {
      image = new ImageView(context);
    }

    Bitmap bm = getBitmap(position);
    image.setImageBitmap(bm);
    image.setAdjustViewBounds(true);
    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    image.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
    // With 3 effects, positions 0 to 2 get the arrow background, position 3 (the last effect) gets
    // the plain item background, and position 4 (the plus icon) gets the gray button style.
    if (position < effects.size()) {
      image.setBackgroundResource(mGalleryItemBackground);
    } else if (position == effects.size() + 1) {
      image.setBackgroundResource(R.drawable.theme_gray_button_style);
    } else {
      image.setBackgroundResource(R.drawable.gallery_item);
    }

    return image;
  }

  /**
   * Every cached bitmap depends on this list, so replacing it empties the cache.
   */
  public void setEffects(EffectList effects) {
    this.effects = effects;
    clear();
  }

  public EffectList getEffects() {
    return effects;
  }

  /**
   * The original feeds every cached step, so setting it empties the cache; a non-null value is
   * also what makes getCount report items.
   */
  public void setOriginalThumb(Bitmap originalThumb) {
    this.originalThumb = originalThumb;
    clear();
  }

  public Bitmap getOriginalThumb() {
    return originalThumb;
  }

  /**
   * Clears this adapter's cache. Freed bitmaps are released from this object.
   */
  public void clear() {
    // Cached bitmaps go back to the pool before the map is emptied, so the adapter keeps no
    // references to them.
    bitmapPool.freeBitmaps(cache.values());
    cache.clear();
  }

}

/*
 * Composite effect that runs its effects in order, each taking the previous one's output, and
 * draws bitmaps from a shared BitmapPool. With no effects it returns a fresh pooled copy rather
 * than the source itself. Its own parameter list is empty, and saveEffect writes nothing.
 */
package com.appspot.swisscodemonkeys.image.effects;

import android.graphics.Bitmap;

import com.appspot.swisscodemonkeys.image.effects.ImageEffects.EffectParameter;
import com.appspot.swisscodemonkeys.image.effects.ImageEffects.ImageEffect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * Effects applied one after the other.
 */
public class EffectList implements ImageEffect {
	private final String title;
	private final BitmapPool bitmapPool;
	private final List<ImageEffect> effects = new ArrayList<ImageEffect>();

	public EffectList(String title, BitmapPool bitmapPool) {
		this.title = title;
		this.bitmapPool = bitmapPool;
	}

	@Override
	public String getName() {
		return "effect list";
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public List<EffectParameter> getParameters() {
		// Returns a new empty list on each call.
		return new ArrayList<EffectParameter>();
	}

	@Override
	public ImageEffect copyEffect() {
		// Each contained effect is copied, while the pool is shared with the copy.
		EffectList copy = new EffectList(title, bitmapPool);
		for (ImageEffect effect : effects) {
			copy.add(effect.copyEffect());
		}
		return copy;
	}

	@Override
	public Bitmap applyEffect(Bitmap source, boolean freeSource) {
		if (effects.isEmpty()) {
			// The copy is made before the source is freed, so the source's pixels are read while
			// it is still intact.
			Bitmap copy = bitmapPool.getBitmapCopy(source).bitmap;
			if (freeSource) {
				bitmapPool.freeBitmap(source);
			}
			return copy;
		}
		Bitmap result = source;
		for (int i = 0; i < effects.size(); i++) {
			// Only the first effect gets the caller's freeSource; later effects get true because
			// their input is an intermediate bitmap. With three effects and freeSource false, the
			// flags are false, true, true.
			result = effects.get(i).applyEffect(result, i > 0 || freeSource);
		}
		return result;
	}

	/** The parameters are those of the effects, which ImageEffectLoader saves. */
	@Override
	public void saveEffect(JSONObject obj) {
	}

	public void add(ImageEffect effect) {
		effects.add(effect);
	}

	public void addAll(Collection<ImageEffect> list) {
		effects.addAll(list);
	}

	/** The live list of effects. */
	public List<ImageEffect> getEffects() {
		// Changes to this list change what applyEffect runs.
		return effects;
	}

	public void clear() {
		effects.clear();
	}

	public int size() {
		return effects.size();
	}
}

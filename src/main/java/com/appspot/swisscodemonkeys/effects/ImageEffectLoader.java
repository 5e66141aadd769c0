/*
 * Converts image effects to and from JSON. An object whose name is "effect list" becomes an
 * EffectList titled from "title" and filled by loading each element of its "list" array
 * recursively; any other name is handed with the object to ImageEffects.createEffect. Saving
 * mirrors this: a list writes its name, its children and its title, and any other effect writes
 * its name and then its own fields. JSON errors in either direction surface as
 * IllegalArgumentException.
 */
package com.appspot.swisscodemonkeys.effects;

import com.appspot.swisscodemonkeys.image.effects.EffectList;
import com.appspot.swisscodemonkeys.image.effects.ImageEffects;
import com.appspot.swisscodemonkeys.image.effects.ImageEffects.ImageEffect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageEffectLoader {

	private static final String TITLE = "title";
	private static final String LIST = "list";
	private static final String NAME = "name";
	
	public ImageEffect loadEffect(ImageEffects imageEffects, String json) throws IllegalArgumentException {
		try {
			return loadEffect(imageEffects, new JSONObject(json));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public ImageEffect loadEffect(ImageEffects imageEffects, JSONObject obj) throws IllegalArgumentException {
		try {
			// A missing name key throws here and comes out as IllegalArgumentException.
			String name = obj.getString(NAME);
			
			if (name.equals("effect list")) {
				JSONArray list = obj.getJSONArray(LIST);
				String title = obj.getString(TITLE);
				
				EffectList effectList = new EffectList(title, imageEffects.getBitmapPool());
				// Nesting recurses to any depth; an empty array yields an empty EffectList.
				for (int i = 0; i < list.length(); i++) {
					effectList.add(loadEffect(imageEffects, list.getJSONObject(i)));
				}
				
				return effectList;
			} else {
				return imageEffects.createEffect(name, obj);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public String saveEffectString(ImageEffects imageEffects, ImageEffect effect) {
		JSONObject obj = saveEffect(imageEffects, effect);
		return obj != null ? obj.toString() : null;
	}
	
	public JSONObject saveEffect(ImageEffects imageEffects, ImageEffect effect) {
		try {
			JSONObject obj = new JSONObject();
			obj.put(NAME, effect.getName());
			if (effect instanceof EffectList) {
				EffectList list = (EffectList)effect;
				JSONArray array = new JSONArray();
				// Children are saved recursively, so nested lists round-trip through loadEffect.
				for (ImageEffect child : list.getEffects())
					array.put(saveEffect(imageEffects, child));
				obj.put(LIST, array);
				
				obj.put(TITLE, list.getTitle());
			} else {
				// The effect adds its own parameters to the object that already holds its name.
				effect.saveEffect(obj);
			}
			
			return obj;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
}

package com.appspot.swisscodemonkeys.effects;

import com.appspot.swisscodemonkeys.image.effects.BitmapPool;
import com.appspot.swisscodemonkeys.image.effects.EffectList;
import com.appspot.swisscodemonkeys.image.effects.ImageEffects.ImageEffect;

import java.util.List;

/**
 * Simple wrapper for an effects list, used for the spinner that selects groups
 * of effects.
 */
public class EffectListGroup {
  private final EffectList effects;
  private final String name;

  public EffectListGroup(String name, List<ImageEffect> list, BitmapPool bitmapPool) {
    this.name = name;
    // The group name doubles as the list title. The effects from the input list are added one by
    // one, rather than the list itself being stored.
    this.effects = new EffectList(name, bitmapPool);
    effects.addAll(list);
  }

  public EffectList getEffects() {
    return effects;
  }

  public String getName() {
    return name;
  }
}

/*
 * Builds the preset "favorites" list from the factory constants in ImageEffects, all sharing the
 * bitmap pool of the given fx. Each entry is either one effect made directly from a constant or an
 * EffectList with its own title that holds several effects, sometimes with their first parameters
 * set away from the defaults. The order of the add calls is the order of the returned list. The
 * first entry is an EffectList that holds no effects.
 */
package com.appspot.swisscodemonkeys.effects;

import static com.appspot.swisscodemonkeys.image.effects.ImageEffects.*;

import com.appspot.swisscodemonkeys.image.effects.EffectList;
import com.appspot.swisscodemonkeys.image.effects.ImageEffects;
import com.appspot.swisscodemonkeys.image.effects.ImageEffects.ImageEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * List of default "favorites" effects. A favorite is a combination of
 * individual effects.
 */
public class DefaultEffects {
  /**
   * Every call builds fresh effect instances, so callers can change parameters on the result
   * without touching other calls' presets.
   */
  public static List<ImageEffect> createFavorites(ImageEffects fx) {
    List<ImageEffect> effects = new ArrayList<ImageEffect>();

    // original does nothing :-)
    effects.add(new EffectList("原始", fx.getBitmapPool()));
    effects.add(createAuto(fx));
    effects.add(createMono(fx));
    effects.add(createOldMono(fx));
    effects.add(IMAGE_EFFECT_CROSS_PROCESS.create(fx));

    effects.add(createMagazine(fx));
    effects.add(createGlossMagazine(fx));

    effects.add(createHolga(fx));

    effects.add(createLomo(fx));
    effects.add(IMAGE_EFFECT_FISHEYE.create(fx));
    effects.add(IMAGE_EFFECT_INFRARED.create(fx));

    effects.add(createMirror(fx));
    effects.add(IMAGE_EFFECT_ORTON.create(fx));
    effects.add(createThermal(fx));
    effects.add(IMAGE_EFFECT_COLOR_ROTATE.create(fx));

    effects.add(IMAGE_EFFECT_BOOST_DARK.create(fx));
    // These three entries come from the same pinch effect and differ only in the values passed for
    // whirl and pinch.
    effects.add(createPinch(fx, "肿胀", 0f, 0.5f));
    effects.add(createPinch(fx, "收缩", 0f, -0.4f));
    effects.add(createPinch(fx, "旋转", 40f, 0.1f));
    effects.add(IMAGE_EFFECT_ZOOM.create(fx));

    effects.add(IMAGE_EFFECT_XRAY.create(fx));

    return effects;
  }

  /**
   * Wraps one pinch effect in a titled EffectList so the preset carries its own title. Parameter 0
   * takes the whirl value and parameter 1 the pinch value, so the order of getParameters() must
   * match.
   */
  private static ImageEffect createPinch(ImageEffects fx, String title, float whirl, float pinchValue) {
    EffectList list = new EffectList(title, fx.getBitmapPool());
    ImageEffect pinch = IMAGE_EFFECT_PINCH.create(fx);
    pinch.getParameters().get(0).setValue(whirl);
    pinch.getParameters().get(1).setValue(pinchValue);
    list.add(pinch);
    return list;
  }

  private static ImageEffect createThermal(ImageEffects fx) {
    EffectList list = new EffectList("热感", fx.getBitmapPool());
    // Auto contrast is added before the thermal effect, so it is the first entry in the list.
    list.add(IMAGE_EFFECT_AUTO_CONTRAST.create(fx));
    list.add(IMAGE_EFFECT_THERMAL.create(fx));
    return list;
  }

  /**
   * Kept package-private, unlike createPinch, createThermal and createMirror, so other classes in
   * the package can build these presets one at a time.
   */
  static ImageEffect createLomo(ImageEffects fx) {
    EffectList list = new EffectList("LOMO", fx.getBitmapPool());
    list.add(IMAGE_EFFECT_LOMO.create(fx));
    list.add(IMAGE_EFFECT_BORDER.create(fx));
    return list;
  }

  static ImageEffect createMono(ImageEffects fx) {
    EffectList list = new EffectList("单色", fx.getBitmapPool());
    list.add(IMAGE_EFFECT_MONO.create(fx));
    list.add(IMAGE_EFFECT_ROUND_CORNER.create(fx));
    return list;
  }

  static ImageEffect createHolga(ImageEffects fx) {
    EffectList list = new EffectList("阴影", fx.getBitmapPool());

    // The lomo step's first parameter is set to 0.5 here; createGlossMagazine sets the same
    // parameter to 0.8.
    ImageEffect lomo = IMAGE_EFFECT_LOMO.create(fx);
    lomo.getParameters().get(0).setValue(0.5f);
    list.add(lomo);

    list.add(IMAGE_EFFECT_SQUARE.create(fx));

    // The vignette's first parameter is set to 0.7; createAuto uses a vignette with its default
    // value.
    ImageEffect vignette = IMAGE_EFFECT_VIGNETTE.create(fx);
    vignette.getParameters().get(0).setValue(0.7f);
    list.add(vignette);

    list.add(IMAGE_EFFECT_BORDER.create(fx));
    return list;
  }

  static ImageEffect createMagazine(ImageEffects fx) {
    EffectList list = new EffectList("胶片", fx.getBitmapPool());
    list.add(IMAGE_EFFECT_OLD_MAGAZINE.create(fx));
    list.add(IMAGE_EFFECT_BORDER.create(fx));
    return list;
  }

  static ImageEffect createAuto(ImageEffects fx) {
    EffectList list = new EffectList("魔法", fx.getBitmapPool());
    list.add(IMAGE_EFFECT_AUTO_CONTRAST.create(fx));
    list.add(IMAGE_EFFECT_VIGNETTE.create(fx));
    list.add(IMAGE_EFFECT_ROUND_CORNER.create(fx));
    return list;
  }

  /**
   * Pairs the old mono effect with a drop shadow, where createMono pairs the mono effect with
   * round corners.
   */
  static ImageEffect createOldMono(ImageEffects fx) {
    EffectList list = new EffectList("单色（旧）", fx.getBitmapPool());
    list.add(IMAGE_EFFECT_OLD_MONO.create(fx));

    list.add(IMAGE_EFFECT_DROPSHADOW.create(fx));

    return list;
  }

  static ImageEffect createGlossMagazine(ImageEffects fx) {
    EffectList list = new EffectList("光泽", fx.getBitmapPool());
    ImageEffect lomo = IMAGE_EFFECT_LOMO.create(fx);
    lomo.getParameters().get(0).setValue(0.8f);
    list.add(lomo);
    list.add(IMAGE_EFFECT_OLD_MAGAZINE.create(fx));
    list.add(IMAGE_EFFECT_DROPSHADOW.create(fx));
    return list;
  }

  /**
   * Contrast first, then a horizontal mirror, then a border; the same auto contrast step also
   * starts createAuto and createThermal.
   */
  private static ImageEffect createMirror(ImageEffects fx) {
    EffectList list = new EffectList("镜像", fx.getBitmapPool());
    list.add(IMAGE_EFFECT_AUTO_CONTRAST.create(fx));
    list.add(IMAGE_EFFECT_MIRROR_HORIZONTALLY.create(fx));
    list.add(IMAGE_EFFECT_BORDER.create(fx));
    return list;
  }

}

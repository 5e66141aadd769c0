/*
 * Photo effects that each render a source bitmap into a new bitmap taken from a BitmapPool. Every
 * factory constant registers itself by name in FACTORIES as it is built. create turns a factory's
 * flat parameter table into EffectParameter objects wrapped in an Effect, and applyEffect copies
 * the current values into a float array and calls the factory's render. PixelFactory reads the
 * source into an ARGB int array, lets filter change it in place and writes it to a pooled bitmap
 * of the same size; ColorFactory and WarpFactory narrow filter to per-colour maps and coordinate
 * warps. Effects are saved as a JSON array of values and rebuilt by name through createEffect, and
 * the static helpers supply clamping, luminance, curves, scaling, blur and vignette.
 */
package com.appspot.swisscodemonkeys.image.effects;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The photo effects: each kind of effect is a factory (IMAGE_EFFECT_...) whose
 * effects render a source bitmap into a new bitmap of the pool.
 */
public class ImageEffects {

	/** An effect that can be applied to a bitmap. */
	public interface ImageEffect {
		/** Stable id of the kind of effect. */
		String getName();

		String getTitle();

		/**
		 * The live list the effect renders with: a setValue on one of these takes effect on the
		 * next applyEffect, and copyEffect is the way to get independent values.
		 */
		List<EffectParameter> getParameters();

		/** A new effect of the same kind with the same parameter values. */
		ImageEffect copyEffect();

		/**
		 * Renders source into a new bitmap of the pool; with freeSource the
		 * source is given back to the pool.
		 */
		Bitmap applyEffect(Bitmap source, boolean freeSource);

		/** Writes the parameter values into obj. */
		void saveEffect(JSONObject obj) throws JSONException;
	}

	/** A value of an effect between min and max. */
	public static class EffectParameter {
		private final String name;
		private final float min;
		private final float max;
		/**
		 * setValue and loadEffect store the value as given, without checking it against min and
		 * max.
		 */
		private float value;

		EffectParameter(String name, float min, float max, float value) {
			this.name = name;
			this.min = min;
			this.max = max;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public float getMin() {
			return min;
		}

		public float getMax() {
			return max;
		}

		public float getValue() {
			return value;
		}

		public void setValue(float value) {
			this.value = value;
		}
	}

	/** A kind of effect; create() makes one with the default parameters. */
	public abstract static class EffectFactory {
		final String name;
		final String title;
		/** Name, min, max and default of each parameter. */
		private final Object[] parameters;

		/**
		 * Registering in the constructor makes every factory constant findable by createEffect
		 * once the class is initialised; a second factory with the same name would replace the
		 * first in the map.
		 */
		EffectFactory(String name, String title, Object... parameters) {
			this.name = name;
			this.title = title;
			this.parameters = parameters;
			FACTORIES.put(name, this);
		}

		public ImageEffect create(ImageEffects fx) {
			List<EffectParameter> list = new ArrayList<EffectParameter>();
			// Reads the table four entries at a time. The bounds must be float literals, since
			// they are autoboxed to Float and an int literal would box to Integer and fail the
			// cast; a table whose length is not a multiple of four ends in
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < parameters.length; i += 4) {
				list.add(new EffectParameter((String) parameters[i], (Float) parameters[i + 1],
						(Float) parameters[i + 2], (Float) parameters[i + 3]));
			}
			// The effect renders into, and frees to, the pool of the ImageEffects passed in.
			return new Effect(this, fx.bitmapPool, list);
		}

		/** Renders source into a new bitmap of the pool. */
		abstract Bitmap render(BitmapPool pool, Bitmap source, float[] p);
	}

	/**
	 * The one ImageEffect implementation: it pairs a factory with its own parameter list and the
	 * pool to use.
	 */
	private static class Effect implements ImageEffect {
		private static final String PARAMETERS = "parameters";
		private final EffectFactory factory;
		private final BitmapPool pool;
		private final List<EffectParameter> parameters;

		Effect(EffectFactory factory, BitmapPool pool, List<EffectParameter> parameters) {
			this.factory = factory;
			this.pool = pool;
			this.parameters = parameters;
		}

		@Override
		public String getName() {
			return factory.name;
		}

		@Override
		public String getTitle() {
			return factory.title;
		}

		@Override
		public List<EffectParameter> getParameters() {
			return parameters;
		}

		@Override
		public ImageEffect copyEffect() {
			List<EffectParameter> copy = new ArrayList<EffectParameter>();
			for (EffectParameter p : parameters) {
				// Fresh EffectParameter objects, so later setValue calls on the copy do not change
				// this effect.
				copy.add(new EffectParameter(p.name, p.min, p.max, p.value));
			}
			return new Effect(factory, pool, copy);
		}

		@Override
		public Bitmap applyEffect(Bitmap source, boolean freeSource) {
			// Values are passed in list order, so each factory's render reads p[0], p[1] and so on
			// in the order its table declared them.
			float[] values = new float[parameters.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = parameters.get(i).value;
			}
			Bitmap result = factory.render(pool, source, values);
			// Handed back only after render has returned. The pool ignores null, immutable or
			// recycled bitmaps, so freeing an immutable source has no effect.
			if (freeSource) {
				pool.freeBitmap(source);
			}
			return result;
		}

		@Override
		public void saveEffect(JSONObject obj) throws JSONException {
			JSONArray values = new JSONArray();
			for (EffectParameter p : parameters) {
				values.put(p.value);
			}
			// Only the values are written; the name that createEffect needs is left to the caller
			// to store.
			obj.put(PARAMETERS, values);
		}

		void loadEffect(JSONObject obj) throws JSONException {
			JSONArray values = obj.optJSONArray(PARAMETERS);
			// Copies up to the shorter of the saved array and the parameter list: missing values
			// keep their defaults and extra ones are ignored. A non-numeric entry makes getDouble
			// throw JSONException.
			for (int i = 0; values != null && i < values.length() && i < parameters.size(); i++) {
				parameters.get(i).value = (float) values.getDouble(i);
			}
		}
	}

	/** An effect that works on the source's pixels and keeps its size. */
	abstract static class PixelFactory extends EffectFactory {
		PixelFactory(String name, String title, Object... parameters) {
			super(name, title, parameters);
		}

		@Override
		Bitmap render(BitmapPool pool, Bitmap source, float[] p) {
			int w = source.getWidth(), h = source.getHeight();
			int[] pixels = new int[w * h];
			// All pixels are read before the pool is asked for the result bitmap, so filter works
			// on a copy and the source bitmap itself is left untouched.
			source.getPixels(pixels, 0, w, 0, 0, w, h);
			filter(pixels, w, h, p);
			Bitmap result = pool.getBitmap(w, h).bitmap;
			result.setPixels(pixels, 0, w, 0, 0, w, h);
			return result;
		}

		abstract void filter(int[] pixels, int w, int h, float[] p);
	}

	/** An effect that maps each pixel's colour on its own; alpha is kept. */
	abstract static class ColorFactory extends PixelFactory {
		ColorFactory(String name, String title, Object... parameters) {
			super(name, title, parameters);
		}

		@Override
		void filter(int[] pixels, int w, int h, float[] p) {
			for (int i = 0; i < pixels.length; i++) {
				int c = pixels[i];
				// The source alpha is kept and only the low 24 bits of map's result are used, so
				// the alpha that Color.rgb adds is dropped; e.g. a half-transparent 0x80ff0000
				// through mono gives 0x804c4c4c.
				pixels[i] = (c & 0xff000000) | (map(Color.red(c), Color.green(c), Color.blue(c), p) & 0xffffff);
			}
		}

		/** The new colour of r, g, b. */
		abstract int map(int r, int g, int b, float[] p);
	}

	/** An effect that moves pixels: each pixel is taken from another place. */
	abstract static class WarpFactory extends PixelFactory {
		WarpFactory(String name, String title, Object... parameters) {
			super(name, title, parameters);
		}

		@Override
		void filter(int[] pixels, int w, int h, float[] p) {
			// Lookups read this untouched copy, so pixels already moved never feed later lookups.
			int[] source = pixels.clone();
			// Points are scaled by half the shorter side, so the unit circle is the largest
			// centred circle that fits. E.g. 200x100 gives centre (100, 50) and radius 50, and
			// pixel (149, 49) becomes (0.99, -0.01).
			float cx = w / 2f, cy = h / 2f, radius = Math.min(cx, cy);
			float[] point = new float[2];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					point[0] = (x + 0.5f - cx) / radius;
					point[1] = (y + 0.5f - cy) / radius;
					if (warp(point, p)) {
						// Converts back to pixels and clamps, so points moved outside the image
						// take the nearest edge pixel.
						int sx = clamp((int) Math.floor(cx + point[0] * radius), 0, w - 1);
						int sy = clamp((int) Math.floor(cy + point[1] * radius), 0, h - 1);
						pixels[y * w + x] = source[sy * w + sx];
					}
				}
			}
		}

		/**
		 * Moves point, relative to the centre in units of the radius, to where
		 * its pixel is taken from; false leaves the pixel as it is.
		 */
		abstract boolean warp(float[] point, float[] p);
	}

	/**
	 * Must stay above the factory constants: static fields initialise in textual order and each
	 * EffectFactory constructor puts itself here, so below them the constructors would find a null
	 * map.
	 */
	private static final Map<String, EffectFactory> FACTORIES = new HashMap<String, EffectFactory>();

	public static final EffectFactory IMAGE_EFFECT_MONO = new ColorFactory("mono", "黑白") {
		@Override
		int map(int r, int g, int b, float[] p) {
			int y = luminance(r, g, b);
			return Color.rgb(y, y, y);
		}
	};

	public static final EffectFactory IMAGE_EFFECT_OLD_MONO = new ColorFactory("old mono", "怀旧") {
		@Override
		int map(int r, int g, int b, float[] p) {
			int y = luminance(r, g, b);
			// Warm tint from the grey level; e.g. y = 100 gives (140, 115, 75), and clamp keeps
			// the ends within 0..255.
			return Color.rgb(clamp(y + 40), clamp(y + 15), clamp(y - 25));
		}
	};

	public static final EffectFactory IMAGE_EFFECT_CROSS_PROCESS = new ColorFactory("cross process", "交叉冲印") {
		@Override
		int map(int r, int g, int b, float[] p) {
			// Red gets the S-curve, green a softened S-curve lifted by 15, and blue is squeezed
			// into 64..191 (0 gives 64, 255 gives 191).
			return Color.rgb(sCurve(r), clamp(sCurve(g) * 9 / 10 + 15), b / 2 + 64);
		}
	};

	public static final EffectFactory IMAGE_EFFECT_INFRARED = new ColorFactory("infrared", "红外线") {
		@Override
		int map(int r, int g, int b, float[] p) {
			// Green dominates and blue subtracts; e.g. pure green gives 12 * 255 / 10 = 306,
			// clamped to 255, while pure blue gives a negative value, clamped to 0.
			int v = clamp((2 * r + 12 * g - 4 * b) / 10);
			return Color.rgb(v, v, (v + b) / 2);
		}
	};

	public static final EffectFactory IMAGE_EFFECT_XRAY = new ColorFactory("xray", "X光") {
		@Override
		int map(int r, int g, int b, float[] p) {
			int y = 255 - luminance(r, g, b);
			return Color.rgb(y, y, y);
		}
	};

	public static final EffectFactory IMAGE_EFFECT_THERMAL = new ColorFactory("thermal", "热成像") {
		/** Cold to hot: blue, cyan, green, yellow, red. */
		private final int[] palette = gradient(0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000);

		@Override
		int map(int r, int g, int b, float[] p) {
			// luminance is at most 255 for channels in 0..255, so it always indexes within the
			// 256-entry palette.
			return palette[luminance(r, g, b)];
		}
	};

	public static final EffectFactory IMAGE_EFFECT_COLOR_ROTATE = new ColorFactory("color rotate", "色彩旋转") {
		@Override
		int map(int r, int g, int b, float[] p) {
			// Channels move round: red takes blue, green takes red, blue takes green.
			return Color.rgb(b, r, g);
		}
	};

	public static final EffectFactory IMAGE_EFFECT_BOOST_DARK = new ColorFactory("boost dark", "提亮暗部") {
		private final int[] curve = new int[256];
		{
			for (int i = 0; i < 256; i++) {
				curve[i] = (int) Math.round(255 * Math.pow(i / 255.0, 0.6));
			}
		}

		@Override
		int map(int r, int g, int b, float[] p) {
			return Color.rgb(curve[r], curve[g], curve[b]);
		}
	};

	public static final EffectFactory IMAGE_EFFECT_AUTO_CONTRAST = new PixelFactory("auto contrast", "自动对比度") {
		@Override
		void filter(int[] pixels, int w, int h, float[] p) {
			// One low and one high across all three channels, so every channel gets the same
			// stretch.
			int low = 255, high = 0;
			for (int c : pixels) {
				low = Math.min(low, Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c))));
				high = Math.max(high, Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))));
			}
			// Stops when every channel value is the same, which would divide by zero below; an
			// empty array leaves low at 255 and high at 0 and stops here as well.
			if (high <= low) {
				return;
			}
			for (int i = 0; i < pixels.length; i++) {
				int c = pixels[i];
				// Maps low to 0 and high to 255; e.g. low 50 and high 200 turn 125 into 75 * 255 /
				// 150 = 127.
				pixels[i] = Color.argb(Color.alpha(c), (Color.red(c) - low) * 255 / (high - low),
						(Color.green(c) - low) * 255 / (high - low), (Color.blue(c) - low) * 255 / (high - low));
			}
		}
	};

	public static final EffectFactory IMAGE_EFFECT_LOMO = new PixelFactory("lomo", "LOMO", "强度", 0f, 1f, 1f) {
		@Override
		void filter(int[] pixels, int w, int h, float[] p) {
			// Strength 0 leaves the image unchanged: lomo then returns v and the vignette factor
			// is 1.
			float strength = p[0];
			for (int i = 0; i < pixels.length; i++) {
				int c = pixels[i];
				int y = luminance(Color.red(c), Color.green(c), Color.blue(c));
				pixels[i] = Color.argb(Color.alpha(c), lomo(Color.red(c), y, strength),
						lomo(Color.green(c), y, strength), lomo(Color.blue(c), y, strength));
			}
			vignette(pixels, w, h, 0.5f * strength);
		}

		/** More saturation and contrast. */
		private int lomo(int v, int y, float strength) {
			// Pushes the channel away from the grey level by up to 60%, then blends towards the
			// S-curve by strength; e.g. v = 200, y = 150 and strength 1 give 230, then sCurve(230)
			// = 249.
			int saturated = clamp(Math.round(v + (v - y) * 0.6f * strength));
			return clamp(Math.round(saturated + (sCurve(saturated) - saturated) * strength));
		}
	};

	public static final EffectFactory IMAGE_EFFECT_OLD_MAGAZINE = new ColorFactory("old magazine", "旧杂志") {
		@Override
		int map(int r, int g, int b, float[] p) {
			int y = luminance(r, g, b);
			// No clamp needed: with channels in 0..255 the results stay within 40..244 for red,
			// 32..223 for green and 20..173 for blue.
			return Color.rgb(40 + (r + y) * 2 / 5, 32 + (g + y) * 3 / 8, 20 + (b + y) * 3 / 10);
		}
	};

	public static final EffectFactory IMAGE_EFFECT_MIRROR_HORIZONTALLY = new PixelFactory("mirror", "镜像") {
		@Override
		void filter(int[] pixels, int w, int h, float[] p) {
			for (int y = 0; y < h; y++) {
				// Only the right half is written, and it reads only columns at or left of the
				// middle, so no value is read after being overwritten; the left half stays and the
				// right half becomes its mirror image.
				for (int x = w / 2; x < w; x++) {
					pixels[y * w + x] = pixels[y * w + w - 1 - x];
				}
			}
		}
	};

	/**
	 * A plain EffectFactory rather than a PixelFactory, because the result size differs from the
	 * source.
	 */
	public static final EffectFactory IMAGE_EFFECT_SQUARE = new EffectFactory("square", "方形") {
		@Override
		Bitmap render(BitmapPool pool, Bitmap source, float[] p) {
			int w = source.getWidth(), h = source.getHeight(), size = Math.min(w, h);
			int[] pixels = new int[size * size];
			// Centred crop of the shorter side; e.g. 300x200 reads a 200x200 block starting at x =
			// 50, y = 0.
			source.getPixels(pixels, 0, size, (w - size) / 2, (h - size) / 2, size, size);
			Bitmap result = pool.getBitmap(size, size).bitmap;
			result.setPixels(pixels, 0, size, 0, 0, size, size);
			return result;
		}
	};

	public static final EffectFactory IMAGE_EFFECT_FISHEYE = new WarpFactory("fisheye", "鱼眼") {
		@Override
		boolean warp(float[] point, float[] p) {
			float r = (float) Math.hypot(point[0], point[1]);
			if (r >= 1) {
				return false;
			}
			// The source point ends up at distance r squared, so the middle is magnified: a pixel
			// at 0.5 takes the pixel at 0.25. Points on or outside the unit circle are left alone.
			point[0] *= r;
			point[1] *= r;
			return true;
		}
	};

	public static final EffectFactory IMAGE_EFFECT_PINCH = new WarpFactory("pinch", "挤压", "旋转", -180f, 180f, 0f,
			"挤压", -1f, 1f, 0.5f) {
		@Override
		boolean warp(float[] point, float[] p) {
			double r = Math.hypot(point[0], point[1]);
			// r == 0 is the centre, which neither the scale nor the rotation moves, so it is
			// skipped along with points outside the circle.
			if (r >= 1 || r == 0) {
				return false;
			}
			// p[1] is the pinch power and p[0] the twist in degrees, strongest at the centre and
			// zero at the rim. E.g. pinch 0.5 at r = 0.5 gives scale sqrt(sin 45°) ≈ 0.84, so the
			// pixel comes from r ≈ 0.42; a negative pinch takes it from further out.
			double scale = Math.pow(Math.sin(Math.PI / 2 * r), p[1]);
			double angle = Math.toRadians(p[0]) * (1 - r) * (1 - r);
			double x = point[0] * scale, y = point[1] * scale;
			point[0] = (float) (Math.cos(angle) * x - Math.sin(angle) * y);
			point[1] = (float) (Math.sin(angle) * x + Math.cos(angle) * y);
			return true;
		}
	};

	public static final EffectFactory IMAGE_EFFECT_ORTON = new PixelFactory("orton", "柔光") {
		@Override
		void filter(int[] pixels, int w, int h, float[] p) {
			int[] blurred = pixels.clone();
			// The blur radius is a thirtieth of the shorter side, at least 1; e.g. 600x400 gives
			// 13.
			boxBlur(blurred, w, h, Math.max(1, Math.min(w, h) / 30));
			for (int i = 0; i < pixels.length; i++) {
				int c = pixels[i], d = blurred[i];
				// Screen blending never darkens; e.g. screen(128, 128) = 192.
				pixels[i] = Color.argb(Color.alpha(c), screen(Color.red(c), Color.red(d)),
						screen(Color.green(c), Color.green(d)), screen(Color.blue(c), Color.blue(d)));
			}
		}
	};

	public static final EffectFactory IMAGE_EFFECT_ZOOM = new PixelFactory("zoom", "变焦", "强度", 0f, 0.5f, 0.2f) {
		// Samples per output pixel, evenly spaced from the pixel towards the centre.
		private static final int SAMPLES = 8;

		@Override
		void filter(int[] pixels, int w, int h, float[] p) {
			int[] source = pixels.clone();
			float cx = w / 2f, cy = h / 2f;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int a = 0, r = 0, g = 0, b = 0;
					for (int i = 0; i < SAMPLES; i++) {
						// Scale runs from 1 down to 1 - p[0]; with the default 0.2 the last of the
						// 8 samples sits at 0.8 of the pixel's distance from the centre.
						float scale = 1 - p[0] * i / (SAMPLES - 1);
						// Each sample lies on the line between the pixel and the centre, truncated
						// to whole pixels.
						int c = source[(int) (cy + (y - cy) * scale) * w + (int) (cx + (x - cx) * scale)];
						a += Color.alpha(c);
						r += Color.red(c);
						g += Color.green(c);
						b += Color.blue(c);
					}
					// Alpha is averaged as well as colour.
					pixels[y * w + x] = Color.argb(a / SAMPLES, r / SAMPLES, g / SAMPLES, b / SAMPLES);
				}
			}
		}
	};

	public static final EffectFactory IMAGE_EFFECT_BORDER = new PixelFactory("border", "边框") {
		@Override
		void filter(int[] pixels, int w, int h, float[] p) {
			// Frame width is a thirtieth of the shorter side, at least 1; e.g. 300x200 gives 6.
			int t = Math.max(1, Math.min(w, h) / 30);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					if (x < t || y < t || x >= w - t || y >= h - t) {
						pixels[y * w + x] = Color.WHITE;
					}
				}
			}
		}
	};

	public static final EffectFactory IMAGE_EFFECT_ROUND_CORNER = new PixelFactory("round corner", "圆角") {
		@Override
		void filter(int[] pixels, int w, int h, float[] p) {
			int radius = Math.max(1, Math.min(w, h) / 10);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// dx and dy are how far the pixel lies beyond the inner rectangle inset by
					// radius, and 0 inside it. E.g. radius 10 and pixel (0, 0) give dx = dy = 10,
					// and 200 > 100 makes the pixel transparent.
					int dx = Math.max(0, Math.max(radius - x, x - (w - 1 - radius)));
					int dy = Math.max(0, Math.max(radius - y, y - (h - 1 - radius)));
					if (dx * dx + dy * dy > radius * radius) {
						pixels[y * w + x] = Color.TRANSPARENT;
					}
				}
			}
		}
	};

	public static final EffectFactory IMAGE_EFFECT_VIGNETTE = new PixelFactory("vignette", "暗角", "强度", 0f, 1f, 0.5f) {
		@Override
		void filter(int[] pixels, int w, int h, float[] p) {
			// The default strength 0.5 leaves the corners at about half brightness.
			vignette(pixels, w, h, p[0]);
		}
	};

	public static final EffectFactory IMAGE_EFFECT_DROPSHADOW = new PixelFactory("drop shadow", "阴影") {
		@Override
		void filter(int[] pixels, int w, int h, float[] p) {
			// E.g. 400x400 gives margin 20 and offset 10, so the picture covers 10..369 and the
			// shadow 20..379 in both directions.
			int margin = Math.max(2, Math.min(w, h) / 20), offset = margin / 2;
			int left = margin - offset, top = margin - offset, pw = w - 2 * margin, ph = h - 2 * margin;
			// The whole image, shrunk into the picture area by box averaging.
			int[] picture = scale(pixels, w, h, pw, ph);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					boolean shadow = x >= left + offset && y >= top + offset && x < left + offset + pw && y < top + offset + ph;
					boolean inPicture = x >= left && y >= top && x < left + pw && y < top + ph;
					// The picture wins over the shadow, and the shadow over the white background.
					pixels[y * w + x] = inPicture ? picture[(y - top) * pw + x - left] : shadow ? 0xff808080 : Color.WHITE;
				}
			}
		}
	};

	/**
	 * Each ImageEffects has its own pool, shared by all the effects it creates and by
	 * fitInRectangle.
	 */
	private final BitmapPool bitmapPool = new BitmapPool();

	public BitmapPool getBitmapPool() {
		return bitmapPool;
	}

	/** A new bitmap scaled so that its longer side is size. */
	public Bitmap fitInSquare(Bitmap bitmap, int size) {
		return fitInRectangle(bitmap, size, size);
	}

	/** A new bitmap scaled to the largest size within width and height. */
	public Bitmap fitInRectangle(Bitmap bitmap, int width, int height) {
		// The smaller ratio keeps the aspect; e.g. 400x300 into 100x100 gives scale 0.25 and a
		// 100x75 result. Each side is kept at least 1.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int sw = bitmap.getWidth(), sh = bitmap.getHeight();
		int w = Math.max(1, Math.round(sw * scale)), h = Math.max(1, Math.round(sh * scale));
		int[] pixels = new int[sw * sh];
		bitmap.getPixels(pixels, 0, sw, 0, 0, sw, sh);
		Bitmap result = bitmapPool.getBitmap(w, h).bitmap;
		result.setPixels(scale(pixels, sw, sh, w, h), 0, w, 0, 0, w, h);
		return result;
	}

	/** Rebuilds an effect from the name and values that saveEffect wrote. */
	public ImageEffect createEffect(String name, JSONObject obj) throws IllegalArgumentException {
		EffectFactory factory = FACTORIES.get(name);
		if (factory == null) {
			throw new IllegalArgumentException("unknown effect " + name);
		}
		// The cast holds because create always returns an Effect.
		Effect effect = (Effect) factory.create(this);
		try {
			// Values from obj overwrite the defaults; a malformed entry becomes
			// IllegalArgumentException, like an unknown name.
			effect.loadEffect(obj);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return effect;
	}

	public List<ImageEffect> createColorEffects() {
		return create(IMAGE_EFFECT_MONO, IMAGE_EFFECT_OLD_MONO, IMAGE_EFFECT_CROSS_PROCESS, IMAGE_EFFECT_INFRARED,
				IMAGE_EFFECT_XRAY, IMAGE_EFFECT_THERMAL, IMAGE_EFFECT_COLOR_ROTATE, IMAGE_EFFECT_BOOST_DARK,
				IMAGE_EFFECT_AUTO_CONTRAST, IMAGE_EFFECT_LOMO, IMAGE_EFFECT_OLD_MAGAZINE);
	}

	public List<ImageEffect> createMirrorEffects() {
		return create(IMAGE_EFFECT_MIRROR_HORIZONTALLY, IMAGE_EFFECT_SQUARE, IMAGE_EFFECT_FISHEYE, IMAGE_EFFECT_PINCH);
	}

	public List<ImageEffect> createBlurEffects() {
		return create(IMAGE_EFFECT_ORTON, IMAGE_EFFECT_ZOOM);
	}

	public List<ImageEffect> createDecorationEffects() {
		return create(IMAGE_EFFECT_BORDER, IMAGE_EFFECT_ROUND_CORNER, IMAGE_EFFECT_VIGNETTE, IMAGE_EFFECT_DROPSHADOW);
	}

	/**
	 * Each call makes new effects, each with its own parameter list.
	 */
	private List<ImageEffect> create(EffectFactory... factories) {
		List<ImageEffect> effects = new ArrayList<ImageEffect>();
		for (EffectFactory factory : factories) {
			effects.add(factory.create(this));
		}
		return effects;
	}

	static int clamp(int v) {
		return clamp(v, 0, 255);
	}

	static int clamp(int v, int min, int max) {
		return v < min ? min : v > max ? max : v;
	}

	static int luminance(int r, int g, int b) {
		// Weights sum to 1000, so channels in 0..255 give 0..255; e.g. white gives 255 and pure
		// red 76.
		return (299 * r + 587 * g + 114 * b) / 1000;
	}

	/** Contrast curve: darker shadows, brighter highlights. */
	static int sCurve(int v) {
		// A cosine from 0 to 255 that keeps the ends and the middle in place: 64 becomes 38 and
		// 128 stays 128.
		return (int) Math.round(127.5 - 127.5 * Math.cos(Math.PI * v / 255));
	}

	static int screen(int a, int b) {
		// The result is at least the larger input, and either input at 255 gives 255.
		return 255 - (255 - a) * (255 - b) / 255;
	}

	/** 256 colours running evenly through the given ones. */
	static int[] gradient(int... colors) {
		int[] palette = new int[256];
		for (int i = 0; i < 256; i++) {
			// colors.length - 1 equal segments. k is capped so that i = 255 lands at the end of
			// the last segment with f = 1 instead of past the array. At least two colours are
			// needed, and alpha is dropped because Color.rgb makes opaque colours.
			float pos = i * (colors.length - 1) / 255f;
			int k = Math.min((int) pos, colors.length - 2);
			float f = pos - k;
			int a = colors[k], b = colors[k + 1];
			palette[i] = Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * f),
					Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * f),
					Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f));
		}
		return palette;
	}

	/** The pixels scaled to dw x dh, each the average of the source pixels it covers. */
	static int[] scale(int[] pixels, int sw, int sh, int dw, int dh) {
		int[] out = new int[dw * dh];
		for (int y = 0; y < dh; y++) {
			// Source rows y0..y1-1 feed output row y. The max with y0 + 1 gives each output pixel
			// at least one source pixel when enlarging, so n is never 0. E.g. 10 columns into 4
			// give blocks 0-1, 2-4, 5-6 and 7-9.
			int y0 = y * sh / dh, y1 = Math.max(y0 + 1, (y + 1) * sh / dh);
			for (int x = 0; x < dw; x++) {
				int x0 = x * sw / dw, x1 = Math.max(x0 + 1, (x + 1) * sw / dw);
				int a = 0, r = 0, g = 0, b = 0;
				for (int sy = y0; sy < y1; sy++) {
					for (int sx = x0; sx < x1; sx++) {
						int c = pixels[sy * sw + sx];
						a += Color.alpha(c);
						r += Color.red(c);
						g += Color.green(c);
						b += Color.blue(c);
					}
				}
				int n = (x1 - x0) * (y1 - y0);
				out[y * dw + x] = Color.argb(a / n, r / n, g / n, b / n);
			}
		}
		return out;
	}

	/** Darkens towards the corners, by strength at the corners. */
	static void vignette(int[] pixels, int w, int h, float strength) {
		// corner is the squared centre-to-corner distance, so f falls from 1 at the centre to
		// about 1 - strength at the corners, and it is held at 0 when strength exceeds 1.
		float cx = w / 2f, cy = h / 2f, corner = cx * cx + cy * cy;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
				float f = Math.max(0, 1 - strength * (dx * dx + dy * dy) / corner);
				int c = pixels[y * w + x];
				pixels[y * w + x] = Color.argb(Color.alpha(c), Math.round(Color.red(c) * f),
						Math.round(Color.green(c) * f), Math.round(Color.blue(c) * f));
			}
		}
	}

	/** Box blur of the given radius, one pass across and one down. */
	static void boxBlur(int[] pixels, int w, int h, int radius) {
		int[] temp = new int[pixels.length];
		// Across into temp, then down back into pixels, so the result ends up in the caller's
		// array.
		blurLine(pixels, temp, w, h, 1, w, radius);
		blurLine(temp, pixels, h, w, w, 1, radius);
	}

	/** Blurs lines of the given length; step is between pixels, next between lines. */
	private static void blurLine(int[] in, int[] out, int length, int lines, int step, int next, int radius) {
		for (int line = 0; line < lines; line++) {
			int start = line * next;
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0;
				for (int k = -radius; k <= radius; k++) {
					// Positions past either end repeat the edge pixel, so every sum has 2 * radius
					// + 1 terms.
					int c = in[start + clamp(i + k, 0, length - 1) * step];
					a += Color.alpha(c);
					r += Color.red(c);
					g += Color.green(c);
					b += Color.blue(c);
				}
				int n = 2 * radius + 1;
				out[start + i * step] = Color.argb(a / n, r / n, g / n, b / n);
			}
		}
	}
}

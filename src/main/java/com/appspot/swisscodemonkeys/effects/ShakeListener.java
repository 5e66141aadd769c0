/*
 * Watches the accelerometer and calls the registered OnShakeListener whenever one reading's total
 * acceleration exceeds a fixed threshold. resume registers for sensor events and pause
 * unregisters, so callers pair them with their own lifecycle; until resume is called, no callback
 * fires.
 */
package com.appspot.swisscodemonkeys.effects;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Calls its listener when the device is shaken strongly.
 */
public class ShakeListener implements SensorEventListener {
	public interface OnShakeListener {
		public void onShake();
	}

	/** Acceleration beyond gravity that counts as a shake, in m/s². */
	private static final float SHAKE_THRESHOLD = 2.5f * SensorManager.GRAVITY_EARTH;

	private final SensorManager sensorManager;
	private OnShakeListener listener;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		this.listener = listener;
	}

	public void resume() {
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// On a device without an accelerometer nothing is registered, so onShake never fires.
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void pause() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// The magnitude includes gravity, so a device at rest reads about 9.8 against a threshold
		// of about 24.5. The listener is called on every reading above the threshold, so one shake
		// can trigger it several times.
		if (listener != null && Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD) {
			listener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}

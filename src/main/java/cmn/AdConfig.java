/*
 * Holds two config key names and a shared timestamp of the last config change, which touchConfig
 * updates under a public static lock.
 */
package cmn;

import java.util.concurrent.locks.ReentrantLock;

public class AdConfig{

	public static final String SCM_SETTINGS_CONFIG = "scmset";
	public static final String SCM_PROVIDER_CONFIG = "scmpconf";

	public static final ReentrantLock syncLock = new ReentrantLock();
	/**
	 * Stays 0 until touchConfig first runs; volatile lets getLastConfigTouch read it without
	 * taking the lock.
	 */
	private static volatile long lastConfigTouch = 0;

	public static long getLastConfigTouch() {
		return lastConfigTouch;
	}

	public static void touchConfig() {
		try {
			syncLock.lock();
			lastConfigTouch = System.currentTimeMillis();
		} finally {
			syncLock.unlock();
		}
	}

}

// Stand-in for the Corona engine's CoronaEnvironment; the engine is not rebuilt here.
package com.ansca.corona;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CoronaEnvironment {
	private static CoronaActivity coronaActivity;
	private static Context applicationContext;
	static final List<CoronaRuntimeListener> runtimeListeners = new CopyOnWriteArrayList<>();

	private CoronaEnvironment() {
	}

	/** The running CoronaActivity, or null when there is none. */
	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	static void setCoronaActivity(CoronaActivity activity) {
		coronaActivity = activity;
		if (activity != null) {
			applicationContext = activity.getApplicationContext();
		}
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	/** The context's cache folder. */
	public static File getTemporaryDirectory(Context context) {
		return context.getCacheDir();
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		runtimeListeners.add(listener);
	}
}

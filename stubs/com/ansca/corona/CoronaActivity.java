// Stand-in for the Corona engine's CoronaActivity; the engine is not rebuilt here. It makes the runtime
// and its LuaState, in which `require "plugin.NAME"` loads plugin.NAME.LuaLoader, and tells the
// runtime listeners of the activity's life. The host runs main.lua in getRuntime().getLuaState().
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.function.Consumer;

public class CoronaActivity extends Activity {
	/** Creates plugin.NAME.LuaLoader and invokes it with the module name at index 1. */
	private static final JavaFunction PLUGIN_LOADER = L -> {
		try {
			return ((JavaFunction) Class.forName(L.toString(1) + ".LuaLoader").getDeclaredConstructor().newInstance()).invoke(L);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	};

	private CoronaRuntime runtime;

	public CoronaRuntime getRuntime() {
		return runtime;
	}

	private void tell(Consumer<CoronaRuntimeListener> event) {
		for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
			event.accept(listener);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.setCoronaActivity(this);
		LuaState L = new LuaState();
		L.load("local loadPlugin = ...\n"
				+ "table.insert(package.searchers, 2, function(name)\n"
				+ "  if name:find('^plugin%.') then return loadPlugin end\n"
				+ "end)", "=corona");
		L.pushJavaFunction(PLUGIN_LOADER);
		L.call(1, 0);
		runtime = new CoronaRuntime(L);
		tell(listener -> listener.onLoaded(runtime));
		tell(listener -> listener.onStarted(runtime));
	}

	@Override
	protected void onPause() {
		super.onPause();
		tell(listener -> listener.onSuspended(runtime));
	}

	@Override
	protected void onResume() {
		super.onResume();
		tell(listener -> listener.onResumed(runtime));
	}

	@Override
	protected void onDestroy() {
		tell(listener -> listener.onExiting(runtime));
		CoronaEnvironment.setCoronaActivity(null);
		super.onDestroy();
	}
}

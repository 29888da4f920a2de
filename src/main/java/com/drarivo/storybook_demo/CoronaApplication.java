/*
 * Once the application is created, it adds one listener to CoronaEnvironment; each time a runtime
 * is loaded, that listener binds four Java functions into the runtime's Lua globals by name, and
 * its other four lifecycle callbacks do nothing.
 */
package com.drarivo.storybook_demo;

import android.app.Application;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Registers the app's own Lua functions as globals in each Corona runtime when it is loaded.
 */
public class CoronaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Android runs Application.onCreate before any activity, so the listener is in place
		// before the first runtime is made and onLoaded reaches every runtime.
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
			@Override
			public void onLoaded(CoronaRuntime runtime) {
				NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
						new CallThisApp(), new HasExtraData(), new SayFreeSpace(), new DeleteTempDirectory(),
				};
				LuaState luaState = runtime.getLuaState();
				for (NamedJavaFunction function : luaFunctions) {
					// setGlobal pops the function just pushed, so each pass leaves the Lua stack
					// as it found it.
					luaState.pushJavaFunction(function);
					luaState.setGlobal(function.getName());
				}
			}

			@Override
			public void onStarted(CoronaRuntime runtime) {
			}

			@Override
			public void onSuspended(CoronaRuntime runtime) {
			}

			@Override
			public void onResumed(CoronaRuntime runtime) {
			}

			@Override
			public void onExiting(CoronaRuntime runtime) {
			}
		});
	}
}

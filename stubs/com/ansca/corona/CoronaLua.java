// Stand-in for the Corona engine's CoronaLua helpers; the engine is not rebuilt here.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public final class CoronaLua {
	private CoronaLua() {
	}

	/** True for a function, or for a table with a function under the event's name. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.isFunction(index)) {
			return true;
		}
		if (!L.isTable(index)) {
			return false;
		}
		L.getField(index, eventName);
		boolean listener = L.isFunction(-1);
		L.pop(1);
		return listener;
	}

	/** Keeps the value at index until deleteRef, and returns its reference. */
	public static int newRef(LuaState L, int index) {
		return L.ref(index);
	}

	/** Drops a reference; one that is not held, such as -1, is ignored. */
	public static void deleteRef(LuaState L, int ref) {
		L.unref(ref);
	}
}

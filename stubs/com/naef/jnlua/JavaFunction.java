// Stand-in for JNLua's JavaFunction (JNLua is served by no registry): a Java function that Lua calls.
package com.naef.jnlua;

public interface JavaFunction {
	/** Reads its arguments from luaState and returns how many values on top of the stack go back to Lua. */
	int invoke(LuaState luaState);
}

// Stand-in for JNLua's NamedJavaFunction (JNLua is served by no registry): a Java function with its Lua name.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}

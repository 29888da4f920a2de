// Stand-in for JNLua's LuaState (JNLua is served by no registry): the members this project calls, with
// the Lua work handed on to LuaJ. Index 1 is the first argument of the Java function being called;
// negative indexes count from the top of the stack.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	private final Globals globals = JsePlatform.standardGlobals();
	private final List<LuaValue> stack = new ArrayList<>();
	/** Where the frame of the Java function being called starts in the stack. */
	private int base;
	/** Values kept by ref until unref, as Lua's registry keeps them. */
	private final Map<Integer, LuaValue> registry = new HashMap<>();
	private int nextRef = 1;

	private LuaValue valueAt(int index) {
		int i = index > 0 ? base + index - 1 : stack.size() + index;
		return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	private void drop(int from) {
		stack.subList(from, stack.size()).clear();
	}

	/** A Lua function that calls function with its arguments at 1..n and returns its top values. */
	private LuaValue function(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int callerBase = base;
				base = stack.size();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						stack.add(args.arg(i));
					}
					int count = function.invoke(LuaState.this);
					LuaValue[] results = new LuaValue[count];
					for (int i = 0; i < count; i++) {
						results[i] = valueAt(i - count);
					}
					return LuaValue.varargsOf(results);
				} finally {
					drop(base);
					base = callerBase;
				}
			}
		};
	}

	/** Compiles chunk and pushes it as a function. */
	public void load(String chunk, String chunkName) {
		stack.add(globals.load(chunk, chunkName));
	}

	/** Calls the function below the nargs arguments on top, leaving nresults results in their place. */
	public void call(int nargs, int nresults) {
		int at = stack.size() - nargs - 1;
		Varargs results;
		try {
			results = stack.get(at).invoke(LuaValue.varargsOf(stack.subList(at + 1, stack.size()).toArray(new LuaValue[0])));
		} finally {
			drop(at);
		}
		for (int i = 1; i <= nresults; i++) {
			stack.add(results.arg(i));
		}
	}

	public void pushString(String s) {
		stack.add(LuaValue.valueOf(s));
	}

	public void pushJavaFunction(JavaFunction function) {
		stack.add(function(function));
	}

	/** The value at index as a string (numbers too), or null. */
	public String toString(int index) {
		LuaValue value = valueAt(index);
		return value.isstring() ? value.tojstring() : null;
	}

	/** The argument at index as a string; raises a Lua error when it is none. */
	public String checkString(int index) {
		return valueAt(index).checkjstring();
	}

	/** Pushes a table holding each function under its name; require keeps it under moduleName. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable table = new LuaTable();
		for (NamedJavaFunction function : functions) {
			table.set(function.getName(), function(function));
		}
		stack.add(table);
	}

	/** Pops the top value into the global name. */
	public void setGlobal(String name) {
		globals.set(name, stack.remove(stack.size() - 1));
	}

	public boolean isFunction(int index) {
		return valueAt(index).isfunction();
	}

	public boolean isTable(int index) {
		return valueAt(index).istable();
	}

	/** Pushes the field key of the table at index. */
	public void getField(int index, String key) {
		stack.add(valueAt(index).get(key));
	}

	public void pop(int count) {
		drop(stack.size() - count);
	}

	/** Keeps the value at index until unref, and returns its reference. */
	public int ref(int index) {
		registry.put(nextRef, valueAt(index));
		return nextRef++;
	}

	/** Drops a reference; one that is not held is ignored. */
	public void unref(int ref) {
		registry.remove(ref);
	}
}
